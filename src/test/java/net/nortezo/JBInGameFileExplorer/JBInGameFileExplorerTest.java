package net.nortezo.JBInGameFileExplorer;

import static org.bukkit.ChatColor.BLUE;
import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Drives the plug-in in the stand-in server; the working folder, target/scratch, is the base. */
class JBInGameFileExplorerTest {
    /**
     * Absolute, so the paths the plug-in prints in page headers and "Now in:" lines can be
     * compared with it; its parent lies outside the base for the permission tests.
     */
    private static final File BASE = new File("").getAbsoluteFile();
    private static final String DENIED = RED + "You don't have permission to do that =[";

    /**
     * Every player message and console line lands here; autoflush on the PrintStream makes each
     * println visible at once to say() and to the polling assertion.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream console = new PrintStream(output, true);
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Deletes everything under the base but the base itself; reverse path order puts children
        // before their folders, so each folder is already empty when it is deleted.
        try (Stream<Path> paths = Files.walk(BASE.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(BASE)).forEach(File::delete);
        }
        server = new StandInServer(console, "Steve=explorer.all", "Alex=explorer.view",
                "Ed=explorer.edit", "Sam=explorer.server", "Bob");
        // Loads plugin.yml through the test class path, so the plug-in is enabled and its commands
        // mapped before each test.
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        // Calls onDisable; every test gets a fresh server and plug-in from start().
        server.stop();
    }

    /** Player name does each of texts at the console; returns what name was sent meanwhile. */
    private List<String> say(String name, String... texts) {
        // Only output after this point counts.
        int from = output.toString().length();
        for (String text : texts) {
            server.run(name + " " + text);
        }
        // Keeps lines sent to this player, chat delivered to them included, and drops console
        // lines and messages to others; the reset code each message ends with is removed, so
        // expected strings carry only colours.
        String prefix = "[" + name + "] ";
        return output.toString().substring(from).lines().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length()).replace("\u001B[0m", "")).collect(Collectors.toList());
    }

    private void write(String name, String... lines) throws IOException {
        // With no lines this makes an empty file, and an existing file is overwritten; each given
        // line ends with the line separator.
        Files.write(new File(BASE, name).toPath(), Arrays.asList(lines));
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(BASE, name).toPath());
    }

    /** Enters the explorer, opens name in the editor and takes the first step, which sets the start point. */
    private void edit(String player, String name) {
        // The first step after opening only sets the start point and moves nothing; in
        // quittingLeavesOtherPlayersTheirOwnFiles Sam's first #d likewise sets it, and only his
        // second moves to column 1, giving bXcd.
        say(player, "/explorer", "editfile " + name, "#w");
    }

    @Test
    void loadsFromPluginsFolderAndStopEndsTheProcess() throws Exception {
        File folder = new File(BASE, "server");
        new File(folder, "plugins").mkdirs();
        String bin = System.getProperty("java.home") + "/bin/";
        // Folders or jars the classes were loaded from; the stubs location is run with java -jar
        // below, so it has to be a runnable jar.
        String classes = new File(JBInGameFileExplorer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String stubs = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, new ProcessBuilder(bin + "jar", "cf", "plugins/explorer.jar", "-C", classes, ".").directory(folder).start().waitFor());
        Process process = new ProcessBuilder(bin + "java", "-jar", stubs, "Steve=explorer.all").directory(folder).redirectErrorStream(true).start();
        // stop ends the console loop, after which main calls stop() and returns, so only a live
        // non-daemon thread can keep the process up.
        process.getOutputStream().write("Steve /explorer\nSteve #hurt\nstop\n".getBytes());
        process.getOutputStream().close();
        // A process still alive after 30 seconds is killed so the test run cannot hang.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the plug-in's timer kept the server running");
        }
        // Read only after the exit; with the error stream merged, stack traces show in the log
        // printed on failure.
        String log = new String(process.getInputStream().readAllBytes());
        assertTrue(log.contains("[JBInGameFileExplorer] Enabled."), log);
        assertTrue(log.contains("[Steve] " + GREEN + "You are now in the explorer!"), log);
        assertTrue(log.contains("Steve takes no damage"), log);
        assertTrue(log.contains("[JBInGameFileExplorer] Disabled. Cya!"), log);
    }

    @Test
    void explorerEntersAndLeaves() {
        // Bob holds no node, so even entering is refused.
        assertEquals(List.of(DENIED), say("Bob", "/explorer"));
        assertTrue(say("Alex", "/explorer").get(0).startsWith(GREEN + "You are now in the explorer!"));
        // Index 1 because dir's reply starts with a blank line, as dirPagesDirectoriesFirst shows.
        assertEquals(BLUE + "### Page 1 in " + BASE, say("Alex", "dir").get(1));
        assertEquals(List.of(GREEN + "You have left the explorer!!"), say("Alex", "/explorer"));
        // Once out of the explorer the same word is plain chat, echoed back to Alex as "<Alex>
        // dir".
        assertEquals(List.of("<Alex> dir"), say("Alex", "dir"));
    }

    @Test
    void helpListsOnlyPermittedCommands() {
        // Replies to /explorer and help are counted together; with one line taken off, view shows
        // 5, edit 6 and server 10.
        assertEquals(5, say("Alex", "/explorer", "help").size() - 1);
        List<String> edit = say("Ed", "/explorer", "help");
        assertEquals(6, edit.size() - 1);
        assertTrue(edit.get(5).contains("editfile"));
        assertEquals(10, say("Sam", "/explorer", "help").size() - 1);
    }

    @Test
    void permissionTiersGuardCommands() {
        // Each tier lacks what the next one adds: view can't edit, edit can't make files, server
        // can make files but not leave the base, and all can.
        say("Alex", "/explorer");
        assertEquals(List.of(DENIED), say("Alex", "editfile x"));
        say("Ed", "/explorer");
        assertEquals(List.of(DENIED), say("Ed", "mkfile x"));
        say("Sam", "/explorer");
        assertEquals(List.of(GREEN + "File was created!"), say("Sam", "mkfile x"));
        assertEquals(List.of(DENIED), say("Sam", "cd .."));
        say("Steve", "/explorer");
        assertEquals(List.of(BLUE + "Now in: " + GREEN + BASE.getParent()), say("Steve", "cd .."));
    }

    @Test
    void leavingTheBaseNeedsOutside() throws IOException {
        File outside = new File(BASE.getParentFile(), "outside.txt");
        Files.write(outside.toPath(), List.of("keep"));
        say("Sam", "/explorer");
        // Each command reaches out through a relative ../ path, and the server tier may not touch
        // the file with any of them.
        for (String command : List.of("rmfile ../outside.txt", "rmdir ../outside.txt", "editfile ../outside.txt", "viewfile ../outside.txt")) {
            assertEquals(List.of(DENIED), say("Sam", command), command);
        }
        assertTrue(outside.exists());
        say("Steve", "/explorer", "cd ..");
        // Deletes a file outside the scratch folder, so this test removes what it wrote there.
        assertEquals(List.of(GREEN + "File was deleted!"), say("Steve", "rmfile outside.txt"));
        assertFalse(outside.exists());
    }

    @Test
    void dirPagesDirectoriesFirst() throws IOException {
        // 18 folders plus 2 files: page 1 holds a blank line, the header and 18 entries (size 20),
        // all folders, so both files fall to page 2.
        for (int i = 0; i < 18; i++) {
            new File(BASE, "d" + i).mkdir();
        }
        write("f1");
        write("f2");
        say("Steve", "/explorer");
        List<String> first = say("Steve", "dir");
        assertEquals(List.of(" ", BLUE + "### Page 1 in " + BASE), first.subList(0, 2));
        assertEquals(20, first.size());
        assertTrue(first.subList(2, 20).stream().allMatch(line -> line.startsWith(RED + "d")));
        // ls is another word for dir; file order within a page is not checked, hence the sets.
        List<String> second = say("Steve", "ls 2");
        assertEquals(BLUE + "### Page 2 in " + BASE, second.get(1));
        assertEquals(new HashSet<>(List.of(GREEN + "f1", GREEN + "f2")), new HashSet<>(second.subList(2, 4)));
    }

    @Test
    void cdMovesOneLevelAtATime() throws IOException {
        new File(BASE, "sub/deeper").mkdirs();
        write("file.txt");
        say("Steve", "/explorer");
        assertEquals(List.of(BLUE + "Now in: " + GREEN + new File(BASE, "sub")), say("Steve", "cd sub"));
        // cd . stays put and sends nothing.
        assertEquals(List.of(), say("Steve", "cd ."));
        assertEquals(List.of(BLUE + "Now in: " + GREEN + BASE), say("Steve", "cd .."));
        // A missing name, a file, and a path two levels down all get the same refusal, even though
        // sub/deeper exists.
        for (String name : List.of("missing", "file.txt", "sub/deeper")) {
            assertEquals(List.of(RED + "Could not find directory \"" + name + "\""), say("Steve", "cd " + name), name);
        }
    }

    @Test
    void mkdirRefusesForbiddenCharacters() {
        say("Steve", "/explorer");
        assertEquals(List.of(GREEN + "Directory was created!"), say("Steve", "mkdir made"));
        assertTrue(new File(BASE, "made").isDirectory());
        // Each forbidden character is tried between a and b, so a slash cannot make nested folders
        // either.
        for (char c : "\\:*?/<>|\"".toCharArray()) {
            assertEquals(List.of(RED + "A directory name may not contain any of \\:*?/<>|"), say("Steve", "mkdir a" + c + "b"), "" + c);
        }
        // Only made exists afterwards: no refused name created anything.
        assertEquals(1, BASE.list().length);
    }

    @Test
    void rmdirDeletesAllInside() throws IOException {
        new File(BASE, "d/e").mkdirs();
        write("d/e/f.txt");
        say("Steve", "/explorer");
        assertEquals(List.of(GREEN + "Directory with its contents was deleted!"), say("Steve", "rmdir d"));
        assertFalse(new File(BASE, "d").exists());
        // A second rmdir of the now missing folder reports failure.
        assertEquals(List.of(RED + "Could not delete directory \"d\""), say("Steve", "rmdir d"));
    }

    @Test
    void mkfileAndRmfile() throws IOException {
        say("Steve", "/explorer");
        assertEquals(List.of(GREEN + "File was created!"), say("Steve", "mkfile n.txt"));
        // A new file gets this one line of content.
        assertEquals(List.of("Text file :)"), read("n.txt"));
        write("n.txt", "mine");
        // An existing file is refused and its content kept.
        assertEquals(List.of(RED + "Could not create file: \"n.txt\" already exists"), say("Steve", "mkfile n.txt"));
        assertEquals(List.of("mine"), read("n.txt"));
        assertEquals(List.of(RED + "A file name may not contain any of \\:*?/<>|"), say("Steve", "mkfile a?b"));
        assertEquals(List.of(GREEN + "File was deleted!"), say("Steve", "rmfile n.txt"));
        assertFalse(new File(BASE, "n.txt").exists());
    }

    @Test
    void exitAndUnknownWords() {
        say("Steve", "/explorer");
        // Only the start is checked; the reply may go on past the quoted word.
        assertTrue(say("Steve", "frobnicate").get(0).startsWith(RED + "Unknown explorer command \"frobnicate\""));
        assertEquals(List.of(GREEN + "Left file explorer. Have a nice day!"), say("Steve", "exit"));
        assertEquals(List.of("<Steve> dir"), say("Steve", "dir"));
    }

    @Test
    void editfileOpensTheEditor() throws IOException {
        write("f.txt", "abc");
        say("Alex", "/explorer");
        assertEquals(List.of(DENIED), say("Alex", "editfile f.txt"));
        say("Steve", "/explorer", "#creative");
        // Creative mode blocks the editor until #survival.
        assertEquals(List.of(RED + "You can't use the file editor in creative mode."), say("Steve", "editfile f.txt"));
        say("Steve", "#survival");
        // vi, like ef below, opens the editor; the message names the full path under the current
        // folder.
        assertEquals(List.of(RED + "File " + new File(BASE, "nope") + " does not exist."), say("Steve", "vi nope"));
        say("Steve", "ef f.txt");
        List<String> screen = say("Steve", "X");
        // The last header is used because timer redraws may print more screens meanwhile; text
        // rows start 10 lines below it, 8 rows in all, blank ones shown as a single space.
        int top = screen.lastIndexOf(BLUE + "##### Ingame file editor by Tobrin #####");
        // No step was taken, yet X goes in at the start and the pointer, drawn as _, follows it.
        assertEquals(List.of("X_abc", " ", " ", " ", " ", " ", " ", " "), screen.subList(top + 10, top + 18));
    }

    @Test
    void editingTypesWalksSplitsAndDeletes() throws IOException {
        write("f.txt", "abc");
        edit("Steve", "f.txt");
        // Trace: #d puts the pointer after a, X gives aXbc, #jump splits into aX and bc with the
        // pointer at the start of row 2, /y goes in as text giving /ybc, and #sneak deletes the y.
        say("Steve", "#d", "X", "#jump", "/y", "#sneak", "\\save");
        assertEquals(List.of("aX", "/bc"), read("f.txt"));
        // Typed text is not sent out as chat.
        assertFalse(output.toString().contains("<Steve> X"));
    }

    @Test
    void pointerWrapsAtLineEndsAndStopsAtFirstAndLastRow() throws IOException {
        write("f.txt", "abc", "", "xy");
        edit("Steve", "f.txt");
        // Row 0: #a at the very start stays, < goes in, #w on the first row stays, three #d reach
        // the end and the fourth wraps to row 1, #a wraps back to the end of row 0, and ] is
        // appended.
        say("Steve", "#a", "<", "#w", "#d", "#d", "#d", "#d", "#a", "]");
        // Row 1 is empty, so #s lands at column 0; #d at its end wraps to row 2; the last #d at
        // row 2's end and #s on the last row stay; #w from column 4 lands at the end of the
        // one-character row e, column 1, so u follows it.
        say("Steve", "#s", "e", "#d", "!", "#d", "#d", "#d", "?", "#s", "#w", "u", "\\save");
        assertEquals(List.of("<abc]", "eu", "!xy?"), read("f.txt"));
    }

    @Test
    void jumpSplitsAndSneakJoinsLines() throws IOException {
        write("f.txt", "hello", "world");
        edit("Steve", "f.txt");
        // Trace: two #d and #jump give he and llo, #s moves to world at column 0, and #sneak there
        // joins it onto the row above, leaving the pointer after llo.
        say("Steve", "#d", "#d", "#jump", "#s", "#sneak", "\\save");
        assertEquals(List.of("he", "lloworld"), read("f.txt"));
        // Three #a reach column 0; #sneak joins with he (pointer after e), the next deletes e, #a
        // reaches the very start where #sneak does nothing, and #jump splits off an empty first
        // row.
        say("Steve", "#a", "#a", "#a", "#sneak", "#sneak", "#a", "#sneak", "#jump", "\\save");
        assertEquals(List.of("", "hlloworld"), read("f.txt"));
    }

    @Test
    void viewScrollsToKeepThePointerShown() throws IOException {
        write("f.txt", "l0", "l1", "l2", "l3", "l4", "l5", "l6", "l7", "l8", "l9");
        edit("Steve", "f.txt");
        // Seven #s reach row 7, the last of the 8 shown; the eighth scrolls by just one, so row 8
        // is drawn at the bottom.
        say("Steve", "#s", "#s", "#s", "#s", "#s", "#s", "#s");
        List<String> down = say("Steve", "#s");
        assertTrue(Collections.indexOfSubList(down, List.of("l1", "l2", "l3", "l4", "l5", "l6", "l7", "_l8")) >= 0, down.toString());
        // Moving back up to row 1 stays within l1..l8; the step to row 0 scrolls by one so it is
        // drawn at the top.
        say("Steve", "#w", "#w", "#w", "#w", "#w", "#w", "#w");
        List<String> up = say("Steve", "#w");
        assertTrue(Collections.indexOfSubList(up, List.of("_l0", "l1", "l2", "l3", "l4", "l5", "l6", "l7")) >= 0, up.toString());
    }

    @Test
    void saveWritesAndExitDiscards() throws IOException {
        write("f.txt", "abc");
        edit("Steve", "f.txt");
        // \exit drops unsaved typing.
        assertTrue(say("Steve", "X", "\\exit").contains(GREEN + "File editor disabled."));
        assertEquals(List.of("abc"), read("f.txt"));
        say("Steve", "edit f.txt", "Y", "\\save");
        assertEquals(List.of("Yabc"), read("f.txt"));
        write("empty.txt");
        // An empty file opens as one empty row that can be typed into.
        say("Steve", "\\exit", "edit empty.txt", "#w", "hi", "\\save");
        assertEquals(List.of("hi"), read("empty.txt"));
        new File(BASE, "sub").mkdir();
        write("sub/g.txt", "g");
        say("Steve", "\\exit", "cd sub", "edit g.txt");
        // Sam removes the folder holding Steve's open file, so saving it fails.
        say("Sam", "/explorer", "rmdir sub");
        assertTrue(say("Steve", "\\save").get(0).startsWith(RED + "Could not save file: "));
    }

    @Test
    void viewerOnlyMovesThePointer() throws IOException {
        write("f.txt", "abc");
        // The viewer keeps the text read at opening; the later disk change is not shown, as a_bc
        // proves.
        say("Alex", "/explorer", "view f.txt", "#w");
        write("f.txt", "changed on disk");
        // In the viewer, typing, /explorer, #jump, #sneak and \save all get no reply, and the
        // viewer stays open for #d and \exit below.
        assertEquals(List.of(), say("Alex", "X", "/explorer", "#jump", "#sneak", "\\save"));
        assertFalse(output.toString().contains("<Alex> X"));
        List<String> screen = say("Alex", "#d");
        assertTrue(screen.contains("a_bc"), screen.toString());
        // \save wrote nothing.
        assertEquals(List.of("changed on disk"), read("f.txt"));
        assertTrue(say("Alex", "\\exit").contains(GREEN + "File viewer disabled."));
    }

    @Test
    void openFilesAreRedrawnWithAFlickeringPointer() throws Exception {
        write("f.txt", "abc");
        say("Steve", "/explorer", "vf f.txt");
        // The redraws show the pointer alternately as # and _, so both forms of the line appear.
        assertShownWithin3Seconds("[Steve] #abc", "[Steve] _abc");
        // A redraw held up while it prints lets another player open a file only after it ends,
        // and the redraws go on.
        write("g.txt", "ghi");
        say("Alex", "/explorer");
        Thread opening = new Thread(() -> server.run("Alex vf g.txt"));
        // Holds console's monitor about a second: Alex's open starts 700 ms in and has up to 300
        // ms before the monitor is let go; it is then awaited in full.
        synchronized (console) {
            Thread.sleep(700);
            opening.start();
            opening.join(300);
        }
        opening.join();
        assertShownWithin3Seconds("[Alex] _ghi");
    }

    /** Waits for the timer's redraws to print each of lines, then checks that they were. */
    private void assertShownWithin3Seconds(String... lines) throws InterruptedException {
        // Polls every 100 ms, at most 30 times (about 3 s), until all lines are in the output.
        for (int i = 0; i < 30 && !Arrays.stream(lines).allMatch(output.toString()::contains); i++) {
            Thread.sleep(100);
        }
        // Asserting line by line names the missing one on failure.
        for (String line : lines) {
            assertTrue(output.toString().contains(line), line);
        }
    }

    @Test
    void explorerPlayersAreProtected() {
        say("Steve", "/explorer");
        // Inside the explorer Steve can't be hurt or targeted; Alex, who never entered, can.
        say("Steve", "#hurt", "#target");
        say("Alex", "#hurt", "#target");
        String log = output.toString();
        assertTrue(log.contains("Steve takes no damage") && log.contains("No mob targets Steve"));
        assertTrue(log.contains("Alex is hurt") && log.contains("A mob targets Alex"));
        // Players in the explorer get no chat from others, so Bob's line reaches Alex but not
        // Steve.
        say("Bob", "hi");
        assertTrue(output.toString().contains("[Alex] <Bob> hi"));
        assertFalse(output.toString().contains("[Steve] <Bob> hi"));
    }

    @Test
    void quittingLeavesOtherPlayersTheirOwnFiles() throws IOException {
        write("a.txt", "a");
        write("b.txt", "bcd");
        edit("Steve", "a.txt");
        say("Sam", "/explorer", "editfile b.txt", "#d");
        // Quitting closes Steve's editor without saving, while Sam's stays open with his pointer
        // where it was.
        assertTrue(say("Steve", "#quit").contains(GREEN + "File editor disabled."));
        // Sam's first #d only set his start point, so this #d moves to column 1 and X lands after
        // b.
        say("Sam", "#d", "X", "\\save");
        assertEquals(List.of("bXcd"), read("b.txt"));
        assertEquals(List.of("a"), read("a.txt"));
    }
}
