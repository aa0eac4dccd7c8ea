package net.nortezo.JBInGameFileExplorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;


public class JBInGameFileExplorer extends JavaPlugin implements Listener{


    /**
     * Parallel lists: a player's index in playersInExplorer is also the index of their current
     * directory in locationPaths, so both must grow and shrink together.
     */
    public List<Player> playersInExplorer = new ArrayList<Player>();
    public List<File> locationPaths = new ArrayList<File>();


    /**
     * Parallel lists for open files: a player's index in playersEditingFile selects their entry in
     * every list below and in oldX, oldY and oldZ. Every add and remove must touch all ten lists
     * in step, or the entries of later players shift onto the wrong person.
     */
    public List<Player> playersEditingFile = new ArrayList<Player>();
    public List<String> filePaths = new ArrayList<String>();
    public List<List<String>> fileContents = new ArrayList<List<String>>();
    public List<Integer> pointerRows = new ArrayList<Integer>();
    public List<Integer> pointerColumns = new ArrayList<Integer>();
    public List<Integer> firstLineShown = new ArrayList<Integer>();
    public List<Boolean> canEditModes = new ArrayList<Boolean>();

    public Logger l;
    public PluginManager pm;
    public Server s;

    public Timer t;

    /**
     * Replaced by File.separator in onEnable.
     */
    public String pathSlash = "/";


    //reference to this plugin instance
    public JBInGameFileExplorer plugin = null;



    public void onEnable(){
        plugin = this;
        l = Logger.getLogger("Minecraft");
        l.info("[JBInGameFileExplorer] Enabling plugin...");
        s = getServer();
        pm = s.getPluginManager(); // Get the Plugin Manager

        t = new Timer();
        // The first redraw comes 500 ms after enabling, with the pointer as "_"; each run
        // schedules the next.
        t.schedule(new VideoUpdater(false), 500);

        // Find path slash according to OS
        pathSlash = File.separator;

        l.info("[JBInGameFileExplorer] Enabled.");
        getServer().getPluginManager().registerEvents(this, this);
    }

    public void onDisable(){
        l.info("[JBInGameFileExplorer] Disabled. Cya!");

        t.cancel();
    }




    public boolean perm(Player p, String node) {
        return perm(p, node, true);
    }

    /**
     * Nodes are tiered. explorer.all grants every node. explorer.view grants explorer, dir, cd and
     * viewfile. explorer.edit adds editfile. explorer.server adds mkfile, rmfile, mkdir and rmdir.
     * Any other node, such as explorer.outside, needs a direct grant or explorer.all. With
     * messageIfFalse false a denial is neither logged nor sent to the player, which help uses to
     * list only permitted commands.
     */
    public boolean perm(Player p, String node, boolean messageIfFalse) {
        if (p.hasPermission(node)) {
            return true;
        } else if (p.hasPermission("explorer.all")){
            return true;
        } else if (node.equals("explorer.explorer") && p.hasPermission("explorer.view")){
            return true;
        } else if (node.equals("explorer.dir") && p.hasPermission("explorer.view")){
            return true;
        } else if (node.equals("explorer.cd") && p.hasPermission("explorer.view")){
            return true;
        } else if (node.equals("explorer.viewfile") && p.hasPermission("explorer.view")){
            return true;
        } else if (node.equals("explorer.explorer") && p.hasPermission("explorer.edit")){
            return true;
        } else if (node.equals("explorer.dir") && p.hasPermission("explorer.edit")){
            return true;
        } else if (node.equals("explorer.cd") && p.hasPermission("explorer.edit")){
            return true;
        } else if (node.equals("explorer.viewfile") && p.hasPermission("explorer.edit")){
            return true;
        } else if (node.equals("explorer.editfile") && p.hasPermission("explorer.edit")){
            return true;
        } else if (node.equals("explorer.explorer") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.dir") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.cd") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.viewfile") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.editfile") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.mkfile") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.rmfile") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.mkdir") && p.hasPermission("explorer.server")){
            return true;
        } else if (node.equals("explorer.rmdir") && p.hasPermission("explorer.server")){
            return true;
        }
        // DENY
        else {
            if (messageIfFalse) {
                l.info("[JBInGameFileExplorer] " + p.getName() + " was denied access to " + node);
            }
            if (messageIfFalse) {
                p.sendMessage(ChatColor.RED + "You don't have permission to do that =[");
            }
            return false;
        }
    }



    /**
     * Only \exit and \save are recognized; anything else is logged and ignored.
     */
    public void editorCommand(Player p, String cmd){
        l.info("[JBInGameFileExplorer] " + p.getName() + " used editor command " + cmd);

        if (cmd.equals("\\exit")){

            disableEditingFor(p);

        } else if (cmd.equals("\\save")){


            int id = playersEditingFile.indexOf(p);

            // Saving from the viewer writes nothing and tells the player nothing.
            if (!canEditModes.get(id))  return;


            File theFile = new File(filePaths.get(id));
            File tempFile = null;
            try {
                // Each line is written with println to a new file beside the old one, so the saved
                // file ends with the platform's line separator. Only a complete write replaces the
                // old file; a failed one leaves it as it was and the player is told.
                tempFile = File.createTempFile("save", ".tmp", theFile.getAbsoluteFile().getParentFile());
                FileWriter outFile = new FileWriter(tempFile);
                PrintWriter out = new PrintWriter(outFile);

                for (String line : fileContents.get(id)){

                    out.println(line);

                }

                out.close();
                outFile.close();
                if (out.checkError()) throw new IOException("Could not write " + tempFile);
                Files.move(tempFile.toPath(), theFile.toPath(), StandardCopyOption.REPLACE_EXISTING);


            } catch (IOException e) {
                e.printStackTrace();
                if (tempFile != null) tempFile.delete();
                p.sendMessage(ChatColor.RED + "Could not save file: " + e.getMessage());
            }



        }
    }




    public void explorerCommand(Player p, String cmd){
        cmd = cmd.trim();

        l.info("[JBInGameFileExplorer] " + p.getName() + " used explorer command \"" + cmd + "\"");

        int id = playersInExplorer.indexOf(p);

        // Arguments are split on single spaces and only parts[1] is used, so a name containing
        // spaces cannot be given.
        String[] parts = cmd.split(" ");


        if (cmd.startsWith("help")){
            m(p, ChatColor.YELLOW + "dir [page]" + ChatColor.WHITE + " - Show files and directories that are in your current location.");
            m(p, ChatColor.YELLOW + "cd [directory]" + ChatColor.WHITE + " - Change location to another directory.");
            m(p, ChatColor.YELLOW + "cd .." + ChatColor.WHITE + " - Go to the directory above.");
            m(p, ChatColor.YELLOW + "viewfile [file]" + ChatColor.WHITE + " - Open a file for reading only");
            if (perm(p, "explorer.editfile", false))     m(p, ChatColor.YELLOW + "editfile [file]" + ChatColor.WHITE + " - Start editing a file");
            if (perm(p, "explorer.mkdir", false))        m(p, ChatColor.YELLOW + "mkdir [directory]" + ChatColor.WHITE + " - Create a directory.");
            if (perm(p, "explorer.rmdir", false))        m(p, ChatColor.YELLOW + "rmdir [directory]" + ChatColor.WHITE + " - Delete a directory.");
            if (perm(p, "explorer.mkfile", false))       m(p, ChatColor.YELLOW + "mkfile [file]" + ChatColor.WHITE + " - Create a file.");
            if (perm(p, "explorer.rmfile", false))       m(p, ChatColor.YELLOW + "rmfile [file]" + ChatColor.WHITE + " - Delete a file.");
            m(p, ChatColor.YELLOW + "exit" + ChatColor.WHITE + " - Exit the file explorer.");

        } else if (parts[0].equals("dir") || parts[0].equals("ls")){

            if (!perm(p, "explorer.dir")) return;

            //view page 1 by default
            int page = 1;
            //if the user intended to see a certain page other than page 1. Using the \"dir [page]\" command
            if (parts.length==2)		page = Integer.parseInt(parts[1]);

            try {
                p.sendMessage(" ");
                p.sendMessage(ChatColor.BLUE + "### Page " + page + " in " + locationPaths.get(id).getAbsolutePath());


                //first get the files/dirs in an array
                File d = new File(locationPaths.get(id).getAbsolutePath());
                String[] filesIn;
                filesIn = d.list();

                //save a list of all the file/dir names, with directories on the top
                List<String> theList = new ArrayList<String>();
                // Two passes put directories first in red and files after in green, each in the
                // order list() returned.
                for (String f : filesIn)
                    if (new File(locationPaths.get(id)+pathSlash+f).isDirectory())
                        theList.add(ChatColor.RED + f);
                for (String f : filesIn)
                    if (!new File(locationPaths.get(id)+pathSlash+f).isDirectory())
                        theList.add(ChatColor.GREEN + f);


                //now go through those saved files according to what page they're on. display on each page 18 item.
                for (int i=(page-1)*18 ; i<(page-1)*18+18 ; i++){
                    if (i<theList.size())
                        p.sendMessage(theList.get(i));

                }

            } catch (Exception e) {
                p.sendMessage(ChatColor.RED + "Could not \"dir\": " + e.getMessage());
            }

        } else if (parts[0].equals("cd")) {

            if (!perm(p, "explorer.cd")) return;

            // The name may not contain a separator, so cd moves one level at a time. ".." and "."
            // pass because dots are allowed.
            if (validFileName(parts[1])!=""){
                p.sendMessage(ChatColor.RED + "Could not find directory \"" + parts[1] + "\"");
                return;
            }

            File newDir = null;

            //if the user is going up, use other system
            if (parts[1].equals("..")){
                newDir = locationPaths.get(id).getParentFile();
            } else if(parts[1].equals(".")){
                return;
            } else {
                newDir = new File(locationPaths.get(id).getAbsolutePath() + pathSlash + parts[1]);
            }

            //only allow inside the server directory, unless permitted
            if (!allowedLocation(p, newDir)){
                return;
            }

            if (!newDir.exists()) {
                p.sendMessage(ChatColor.RED + "Could not find directory \"" + parts[1]+"\"");
            } else {
                //directory exists, but is it actually a directory?
                if (!newDir.isDirectory())       p.sendMessage(ChatColor.RED + "Could not find directory \"" + parts[1]+"\"");
                else {
                    //if it is actually a directory,
                    locationPaths.set(id, newDir);
                    p.sendMessage(ChatColor.BLUE + "Now in: " + ChatColor.GREEN + newDir.getAbsolutePath());
                }
            }


        } else if (parts[0].equals("mkdir")) {

            if (!perm(p, "explorer.mkdir")) return;

            //first check if the filename doesn't contain dumb characters
            String wrongChar = validFileName(parts[1]);
            if (wrongChar!="") {
                p.sendMessage(ChatColor.RED + "A directory name may not contain any of \\:*?/<>|");
                return;
            }

            //then do it
            try {
                File newDir = new File(locationPaths.get(id).getAbsoluteFile() + pathSlash + parts[1]);
                if (newDir.mkdir())
                    p.sendMessage(ChatColor.GREEN + "Directory was created!");
                else
                    p.sendMessage(ChatColor.RED + "Could not create directory \"" + parts[1] + "\"");
            } catch (Exception e) {
                p.sendMessage(ChatColor.RED + "Could not create directory: " + e.getMessage());
            }



        } else if (parts[0].equals("rmdir")) {

            if (!perm(p, "explorer.rmdir")) return;

            try {
                // rmdir and rmfile do not check the name, so separators and ".." can reach here.
                // allowedLocation keeps the target inside the base unless explorer.outside is
                // granted.
                File newDir = new File(locationPaths.get(id).getAbsoluteFile() + pathSlash + parts[1]);

                //only allow inside the server directory, unless permitted
                if (!allowedLocation(p, newDir)) return;

                //recursive directory deletion
                if (newDir.isDirectory() && deleteDirectory(newDir))
                    p.sendMessage(ChatColor.GREEN + "Directory with its contents was deleted!");
                else
                    p.sendMessage(ChatColor.RED + "Could not delete directory \"" + parts[1] + "\"");

            } catch (Exception e) {
                p.sendMessage(ChatColor.RED + "Could not delete directory: " + e.getMessage());
            }



        } else if (parts[0].equals("mkfile")) {

            if (!perm(p, "explorer.mkfile")) return;

            //first check if the filename doesn't contain dumb characters
            String wrongChar = validFileName(parts[1]);
            if (wrongChar!="") {
                p.sendMessage(ChatColor.RED + "A file name may not contain any of \\:*?/<>|");
                return;
            }

            //then do it
            try {

                File newFile = new File(locationPaths.get(id).getAbsoluteFile() + pathSlash + parts[1]);
                if (!newFile.createNewFile()) {
                    p.sendMessage(ChatColor.RED + "Could not create file: \"" + parts[1] + "\" already exists");
                    return;
                }
                FileWriter outFile = new FileWriter(newFile);
                PrintWriter out = new PrintWriter(outFile);

                out.println("Text file :)");



                out.close();
                outFile.close();
                p.sendMessage(ChatColor.GREEN + "File was created!");
            } catch (Exception e) {
                p.sendMessage(ChatColor.RED + "Could not create file: " + e.getMessage());
            }



        } else if (parts[0].equals("rmfile")) {

            if (!perm(p, "explorer.rmfile")) return;

            try {
                File oldFile = new File(locationPaths.get(id).getAbsoluteFile() + pathSlash + parts[1]);

                //only allow inside the server directory, unless permitted
                if (!allowedLocation(p, oldFile)) return;

                if (oldFile.delete())
                    p.sendMessage(ChatColor.GREEN + "File was deleted!");
                else
                    p.sendMessage(ChatColor.RED + "Could not delete file \"" + parts[1] + "\"");

            } catch (Exception e) {
                p.sendMessage(ChatColor.RED + "Could not delete file: " + e.getMessage());
            }



        } else if (cmd.equals("exit")) {

            leaveExplorer(p);
            p.sendMessage(ChatColor.GREEN + "Left file explorer. Have a nice day!");


        } else if (parts[0].equals("ef") || parts[0].equals("editfile") || parts[0].equals("edit") || parts[0].equals("vi")) {

            if (!perm(p, "explorer.editfile")) return;

                if (!allowedLocation(p, new File(locationPaths.get(id).getAbsolutePath() + pathSlash + parts[1]))) return;

                if (!(p.getGameMode() == GameMode.CREATIVE)) {
                    startEditingFile(p, locationPaths.get(id).getAbsolutePath() + pathSlash + parts[1], true);
                } else {
                    p.sendMessage(ChatColor.RED + "You can't use the file editor in creative mode.");
                }


        } else if (parts[0].equals("vf") || parts[0].equals("viewfile") || parts[0].equals("view")) {

            if (!perm(p, "explorer.viewfile")) return;

            if (!allowedLocation(p, new File(locationPaths.get(id).getAbsolutePath() + pathSlash + parts[1]))) return;

            if (!(p.getGameMode() == GameMode.CREATIVE)) {
                startEditingFile(p, locationPaths.get(id).getAbsolutePath() + pathSlash + parts[1], false);
            } else {
                p.sendMessage(ChatColor.RED + "You can't use the file viewer in creative mode.");
            }



        } else { //unknown command
            p.sendMessage(ChatColor.RED + "Unknown explorer command \"" + parts[0] + "\". Type " + ChatColor.YELLOW + "help" + ChatColor.RED + "!");
        }

    }


    //check that a path lies inside the server directory, or that the player may go outside it
    private boolean allowedLocation(Player p, File f) {
        // Both paths are normalized so ".." segments cannot step out of the base before the prefix
        // test. Path.startsWith compares whole name elements, so /srv/mc2 does not count as inside
        // /srv/mc. The base is the process working directory.
        if (f.getAbsoluteFile().toPath().normalize().startsWith(new File("").getAbsoluteFile().toPath().normalize())) return true;
        return perm(p, "explorer.outside");
    }


    /**
     * Deletes depth first and ignores failures on children. The result is only whether path itself
     * was deleted, which fails while anything is left inside. A missing path returns false.
     */
    public boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }



    /**
     * Removes the player's entry from both explorer lists by position. An open file is handled
     * separately by disableEditingFor.
     */
    public void leaveExplorer(Player p){
        int id = playersInExplorer.indexOf(p);

        playersInExplorer.remove(id);
        locationPaths.remove(id);

        l.info("[JBInGameFileExplorer] " + p.getName() + " left the file explorer");
    }




    public void m(Player p, String msg){
        p.sendMessage(msg);
    }



    /**
     * Opens a file for editing (canEdit true) or for viewing. All reading happens before any list
     * is touched, so a failed read leaves the parallel lists unchanged.
     */
    public void startEditingFile(Player p, String fileName, boolean canEdit){

        if (playersEditingFile.contains(p)){
            p.sendMessage(ChatColor.RED + "You're already in file edit or view mode. :S");
            return;
        }

        File file = new File(fileName);
        if (!file.exists()){
            p.sendMessage(ChatColor.RED + "File " + fileName + " does not exist.");
            return;
        }


        BufferedReader reader = null;
        List<String> lines = new ArrayList<String>();

        try {
            reader = new BufferedReader(new FileReader(file));
            String text = null;

            while ((text = reader.readLine()) != null) {
                lines.add(text);
            }
            // an empty file opens as one empty line, so the pointer has a line to stand on
            if (lines.isEmpty()) lines.add("");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            p.sendMessage(ChatColor.RED + "Something went wrong while reading file.");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        // Appended to every parallel list together so the new entries share one index. The zero
        // positions tell onPlayerMove to record a start point.
        playersEditingFile.add(p);
        canEditModes.add(canEdit);
        filePaths.add(file.getPath());
        fileContents.add(lines);
        pointerRows.add(0);
        pointerColumns.add(0);
        firstLineShown.add(0);
        oldX.add(0.0);
        oldY.add(0.0);
        oldZ.add(0.0);


        //snap to the block and face east
        Location loc = p.getLocation();
        // Block coordinates with yaw 270 and pitch 0 give every session the same facing, which
        // onPlayerMove relies on when it maps X and Z to rows and columns.
        p.teleport( new Location(p.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), 270, 0) );

    }
    

    /**
     * Toggles the explorer, and a new session starts in the process working directory. Only a
     * player may use it.
     */
    public synchronized boolean onCommand(CommandSender sender,Command cmd,String label,String[] args) {

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use the explorer.");
            return true;
        }

        // Get the player that sent the command
        Player p = (Player) sender;




        // Commands
        if (cmd.getName().equalsIgnoreCase("explorer")) {

            if (!perm(p, "explorer.explorer")) return true;


            if (!playersInExplorer.contains(p)){


                playersInExplorer.add(p);
                locationPaths.add(new File(new File("").getAbsolutePath()));

                p.sendMessage(ChatColor.GREEN + "You are now in the explorer! Type " + ChatColor.YELLOW + "help" + ChatColor.GREEN + "!");

                l.info("[JBInGameFileExplorer] " + p.getName() + " entered explorer mode.");


            } else {
                p.sendMessage(ChatColor.GREEN + "You have left the explorer!!");
                leaveExplorer(p);
            }
            

            return true;


        }

        return false;
    }




    public void updateVideo(Player p){
        updateVideo(p, false);
    }



    public void updateVideo(Player p, boolean pointerStatus){

        int id = playersEditingFile.indexOf(p);


        //for scrolling ability
        if (pointerRows.get(id)==firstLineShown.get(id)+8){
            firstLineShown.set(id, firstLineShown.get(id)+1);
        } else if (pointerRows.get(id)==firstLineShown.get(id)-1){
            firstLineShown.set(id, firstLineShown.get(id)-1);
        }


        // Both headers are 10 lines, with the viewer padding with blanks. Together with the 8 file
        // lines every redraw is 18 lines, so the file stays in the same place on screen.
        if (canEditModes.get(id)){

            p.sendMessage(ChatColor.BLUE + "##### Ingame file editor by Tobrin #####");
            p.sendMessage(ChatColor.BLUE + "##### Instructions for the editor:");
            p.sendMessage(ChatColor.YELLOW + "\\exit" + ChatColor.WHITE + " - Exit the editor and delete changes since last \\save");
            p.sendMessage(ChatColor.YELLOW + "\\save" + ChatColor.WHITE + " - Save the changes you made");
            p.sendMessage(ChatColor.YELLOW + "WASD" + ChatColor.WHITE + " - Move the cursor around.");
            p.sendMessage(ChatColor.YELLOW + "Sneak" + ChatColor.WHITE + " - Backspace");
            p.sendMessage(ChatColor.YELLOW + "Jump" + ChatColor.WHITE + " - Next line");
            p.sendMessage(ChatColor.YELLOW + "Chat" + ChatColor.WHITE + " - Type in the file");
            p.sendMessage(" ");
            p.sendMessage(ChatColor.BLUE + "Editing " + ChatColor.GREEN + filePaths.get(id) + ChatColor.BLUE + ":");

        } else {

            p.sendMessage(ChatColor.BLUE + "##### Ingame file viewer by Tobrin #####");
            p.sendMessage(ChatColor.BLUE + "##### Instructions for the viewer:");
            p.sendMessage(ChatColor.YELLOW + "\\exit" + ChatColor.WHITE + " - Exit the editor");
            p.sendMessage(ChatColor.YELLOW + "WASD" + ChatColor.WHITE + " - Move the cursor around.");
            p.sendMessage(" ");
            p.sendMessage(" ");
            p.sendMessage(" ");
            p.sendMessage(" ");
            p.sendMessage(" ");
            p.sendMessage(ChatColor.BLUE + "Editing " + ChatColor.GREEN + filePaths.get(id) + ChatColor.BLUE + ":");
        }




        int row = firstLineShown.get(id);
        int rows = fileContents.get(id).size();

        for (int i=0;i<8;i++){

            if (row < rows) {
                String line = fileContents.get(id).get(row);
                if (pointerRows.get(id) == row){

                    //put the pointer at the right position
                    int col = pointerColumns.get(id);

                    // make sure the pointer doesn't go too far forward
                    if (col > line.length()) {
                        // Vertical moves keep the old column, so a shorter line can leave it past
                        // the end. The clamp is stored back so that typing and backspace later
                        // work on a valid index.
                        col = line.length();
                        pointerColumns.set(id, col);
                    }

                    //put pointer at the pointer location in this line, and make it flicker every 500ms
                    line = line.substring(0, col) + (pointerStatus?"#":"_") + line.substring(col, line.length());


                }
                p.sendMessage(line);
            } else {
                p.sendMessage(" ");
            }

            row++;
        }
    }





    /**
     * x and y are whole-block steps: x > 0 moves the pointer up a row, y > 0 moves it right a
     * column.
     */
    public void playerPointerChange(Player p, int x, int y){
        int id = playersEditingFile.indexOf(p);


        //x moves up, y moves right


        if (pointerColumns.get(id)==0 && y<0){
            if (pointerRows.get(id)!=0) {
                y = fileContents.get(id).get(pointerRows.get(id)-1).length();
                x = 1;
            } else {
                y=0;
            }
        }
        // Moving right past the end wraps to column 0 of the next line, and on the last line the
        // move is dropped.
        else if (pointerColumns.get(id)==fileContents.get(id).get(pointerRows.get(id)).length() && y>0){
            if (pointerRows.get(id)!=fileContents.get(id).size()-1) {
                y = 0;
                pointerColumns.set(id, 0);
                x = -1;
            } else {
                y=0;
            }
        }

        //refuse to go too far down or up
        if (pointerRows.get(id)==0 && x>0)       x=0; //reset if trying to go up
        if (pointerRows.get(id)==fileContents.get(id).size()-1 && x<0)       x=0; //reset if trying to go down

        pointerRows.set(id, pointerRows.get(id) - x);
        pointerColumns.set(id, pointerColumns.get(id) + y);





        updateVideo(p);

    }




    /**
     * Twenty blank lines push the editor display off the visible chat before the player's entries
     * are removed.
     */
    public void disableEditingFor(Player p){

        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");
        p.sendMessage(" ");

        //get the id
        int id = playersEditingFile.indexOf(p);

        //send message
        if (canEditModes.get(id)){
            p.sendMessage(ChatColor.GREEN + "File editor disabled.");
        } else {
            p.sendMessage(ChatColor.GREEN + "File viewer disabled.");
        }


        //remove the data on that player
        playersEditingFile.remove(id);
        filePaths.remove(id);
        fileContents.remove(id);
        // Because id is a primitive int, this and the other removes on Integer and Double lists
        // drop the entry by position, not by searching for an equal value.
        pointerRows.remove(id);
        pointerColumns.remove(id);
        canEditModes.remove(id);
        firstLineShown.remove(id);
        oldX.remove(id);
        oldY.remove(id);
        oldZ.remove(id);

        l.info("[JBInGameFileExplorer] " + p.getName() + " left the file editor");
    }




    // type in the file. insert that text at the pointer place
    public void typeInFile(Player p, String text){

        // errLoc holds the last step that completed, so the logged number shows where it failed.
        // For example, 2 means the substring at the pointer failed.
        int errLoc = 0, id = 0;
        try{
            id = playersEditingFile.indexOf(p);errLoc=1;
            String line = fileContents.get(id).get(pointerRows.get(id));errLoc=2;
            // Inserts at the pointer and moves it past the text: "ac" at column 1 with "b" typed
            // becomes "abc" with the column at 2.
            line = line.substring(0, pointerColumns.get(id)) + text + line.substring(pointerColumns.get(id));errLoc=3;
            fileContents.get(id).set(pointerRows.get(id), line);errLoc=4;
            pointerColumns.set(id, pointerColumns.get(id) + text.length());errLoc=5;
            updateVideo(p);errLoc=6;

        } catch (Exception e) {
            l.info("[JBInGameFileExplorer] Severe error while typing in file. Error location #" + errLoc);

        }
    }




    //check if a filename doesn't contain dumb characters
    public String validFileName(String fileName){
        // Returns the first forbidden character found, or "" when the name passes. Dots are
        // allowed.
        if (fileName.contains("/"))            return "/";
        if (fileName.contains("\\"))           return "\\";
        if (fileName.contains(":"))            return ":";
        if (fileName.contains("*"))            return "*";
        if (fileName.contains("?"))            return "?";
        if (fileName.contains("\""))           return "\"";
        if (fileName.contains("<"))            return "<";
        if (fileName.contains(">"))            return ">";
        if (fileName.contains("|"))            return "|";
        return "";
    }







    // ##### CLASSES #############################################################################



    // ## TIMER THAT TOGGLES THE POINTER BETWEEN "_" AND "#" AND REDRAWS THE OPEN FILES




    class VideoUpdater extends TimerTask {

        /**
         * true draws the pointer as "#", false as "_".
         */
        public boolean pointerStatus;

        //initialization
        public VideoUpdater(boolean psInit) {
            super();
            pointerStatus = psInit;
        }

        public void run() {

            // The timer has its own thread and chat comes on another, so the redraw and every
            // handler that reads or changes the lists hold the plugin's lock.
            synchronized (JBInGameFileExplorer.this) {
                for (Player p : playersEditingFile) {
                    updateVideo(p, pointerStatus);
                }
            }

            // A TimerTask cannot be scheduled twice, so each tick schedules a fresh task with the
            // opposite pointer state 500 ms later. The pointer therefore alternates between "#"
            // and "_" every half second.
            t.schedule(new VideoUpdater(!pointerStatus), 500);
            this.cancel();
        }
    }









    // ## LISTEN TO EVENTS





    public List<Double> oldX = new ArrayList<Double>();
    public List<Double> oldY = new ArrayList<Double>();
    public List<Double> oldZ = new ArrayList<Double>();


    //// ## THIS LISTENS TO COMMANDS WHILE EDITING, AND TYPES THEM INTO THE FILE
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {

        Player p = event.getPlayer();

        //do nothing if he isn't editing a file
        if (!plugin.playersEditingFile.contains(p)) return;

        int id = plugin.playersEditingFile.indexOf(p);

        //swallow the command if this file is for viewing only
        if (!plugin.canEditModes.get(id)) {
            event.setCancelled(true);
            return;
        }

        plugin.typeInFile(p, event.getMessage());
        event.setCancelled(true);
    }




    //// ## THIS LISTENS TO SNEAKING, AND DELETES SHIT
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPlayerToggleSneak(PlayerToggleSneakEvent event) {

        Player p = event.getPlayer();

        //do nothing if he isn't editing a file
        if (!plugin.playersEditingFile.contains(p)) return;
        //do nothing if he is not sneaking while activating this event
        if (!event.isSneaking()) return;


        int id = plugin.playersEditingFile.indexOf(p);


        //do nothing if this file is for viewing only
        if (!plugin.canEditModes.get(id)) return;


        //the row the pointer is on atm
        int row = plugin.pointerRows.get(id);


        //delete a character, or a line break if at the start of a line
        if (plugin.pointerColumns.get(id) == 0) {
            //if this is the first row, do nothing and quit
            if (row == 0) return;

            //combine the old line with the new line, i mean
            //save the the old and new lines some place
            String oldLine = plugin.fileContents.get(id).get(row - 1);
            String newLine = oldLine + plugin.fileContents.get(id).get(row);

            //combine lines so that there is only one line
            plugin.fileContents.get(id).remove(row);
            plugin.fileContents.get(id).set(row - 1, newLine);

            //set the pointer to the correct place
            plugin.pointerRows.set(id, row - 1);
            plugin.pointerColumns.set(id, oldLine.length());

            //update scrolling value, if needed
            if (row == plugin.fileContents.get(id).size()) {
                if (plugin.firstLineShown.get(id) > 0) {
                    plugin.firstLineShown.set(id, plugin.firstLineShown.get(id) - 1);
                }
            }

        } else {

            //delete the character before the pointer
            String line = plugin.fileContents.get(id).get(plugin.pointerRows.get(id));
            line = line.substring(0, plugin.pointerColumns.get(id)-1) + line.substring(plugin.pointerColumns.get(id));
            plugin.pointerColumns.set(id, plugin.pointerColumns.get(id) - 1);
            plugin.fileContents.get(id).set(plugin.pointerRows.get(id), line);
        }

        //update thy video
        plugin.updateVideo(p);

    }




    //// ## THIS LISTENS TO LOGGING OFF
    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onPlayerQuit(PlayerQuitEvent event) {

        Player p = event.getPlayer();

        if (plugin.playersEditingFile.contains(p)) plugin.disableEditingFor(p);
        if (plugin.playersInExplorer.contains(p)) plugin.leaveExplorer(p);

    }




    //// ## THIS LISTENS TO PLAYERS TRYING TO MOVE IT DOESN'T CANCEL THEIR COMPLETE TURN THO
    @EventHandler(priority = EventPriority.HIGHEST)
        public synchronized void onPlayerMove(PlayerMoveEvent event) {

            Player p = event.getPlayer();

            //return if he isn't editing a file
            if (!plugin.playersEditingFile.contains(p)) return;


            int id = plugin.playersEditingFile.indexOf(p);

            try {

                //the new positions
                double newX = p.getLocation().getX();
                double newY = p.getLocation().getY();
                double newZ = p.getLocation().getZ();


                //initialize oldX..z if this player is new.
                if (oldX.get(id) == 0 && oldY.get(id) == 0 && oldZ.get(id) == 0) {
                    oldX.set(id, newX);
                    oldY.set(id, newY);
                    oldZ.set(id, newZ);
                    return;
                }


                //adjust editor conf after he tried to move..
                if (dif(newX, oldX.get(id)) > 0.5 || dif(newZ, oldZ.get(id)) > 0.5) {
                    plugin.playerPointerChange(p, (int) Math.round(newX - oldX.get(id)), (int) Math.round(newZ - oldZ.get(id)));

                    //teleport him back to the position
                    p.teleport(new Location(event.getPlayer().getWorld(), oldX.get(id), oldY.get(id), oldZ.get(id), 270, 0));
                } else {

                    //if he is not jumping, do nothing
                    if (!(dif(newY, oldY.get(id)) > 0.5)) return;

                    // THE LUCKY ONES CAN CONTINUE BY INSERTING AN EXTRA LINE

                    //if this isn't a file editor, ignore this event and go back
                    if (!plugin.canEditModes.get(id)) return;


                    //he is creating a new line, i mean
                    //get all the lines after the current one, save them in the list coz they should be moved behind the new line, within the subarray
                    List<String> tempLinesAtEnd = new ArrayList<String>();
                    // Splits the current line at the pointer into two lines. The lines after the
                    // row are taken off, the tail is appended, then they are put back. Example:
                    // ["a", "hello", "c"] with the pointer at row 1, column 2 becomes ["a", "he",
                    // "llo", "c"].
                    int row = plugin.pointerRows.get(id);
                    int rows = plugin.fileContents.get(id).size();
                    for (int i = row + 1; i < rows; i++) {
                        // The index stays row + 1 because each removal shifts the next line into
                        // that slot.
                        tempLinesAtEnd.add(plugin.fileContents.get(id).get(row + 1));
                        plugin.fileContents.get(id).remove(row + 1);
                    }



                    //adjust the line the cursor is on rn
                    String line = plugin.fileContents.get(id).get(row);
                    plugin.fileContents.get(id).set(row, line.substring(0, plugin.pointerColumns.get(id)));


                    //put the strings at the end, so that they're put between the first subarray and the last subarray
                    plugin.fileContents.get(id).add(line.substring(plugin.pointerColumns.get(id), line.length()));

                    //set the pointer on the new line!
                    plugin.pointerRows.set(id, row + 1);

                    // begin at the beginning
                    plugin.pointerColumns.set(id, 0);


                    //merge them subarrays. hooray
                    plugin.fileContents.get(id).addAll(tempLinesAtEnd);



                    //teleport him back to the position
                    p.teleport(new Location(event.getPlayer().getWorld(), oldX.get(id), oldY.get(id), oldZ.get(id), 270, 0));


                    //redraw
                    plugin.updateVideo(p);

                }



            } catch (Exception e) {
                e.printStackTrace();
            }


    }





    //// ## THIS LISTENS TO CHAT
    @EventHandler(priority = EventPriority.HIGHEST)
        public synchronized void onAsyncPlayerChat(AsyncPlayerChatEvent event) {

            Player p = event.getPlayer();


            // remove explorer players from recipients
            for (Player p2 : plugin.playersInExplorer)
                event.getRecipients().remove(p2);


            //return if no explorer player
            if (!plugin.playersInExplorer.contains(p)) return;


            // get player id
            int id = plugin.playersEditingFile.indexOf(p);


            //check for editor commands
            if (event.getMessage().startsWith("\\") && plugin.playersEditingFile.contains(p)) {

                plugin.editorCommand(p, event.getMessage());
                event.setCancelled(true);

                //not editing a file, so this is an explorer command
            } else if (!plugin.playersEditingFile.contains(p)) {
                plugin.explorerCommand(p, event.getMessage());
                event.setCancelled(true);


                //if this is a file viewer
            } else if (!plugin.canEditModes.get(id)) {
                // View-only chat is dropped, so it neither edits the file nor reaches other
                // players.
                event.setCancelled(true);


                //if he is writing in the file editor
            } else {
                plugin.typeInFile(p, event.getMessage());
                event.setCancelled(true);
            }



    }






    //// ## SOME UTILITY FUNCTIONS
    public double dif(double num1, double num2){
        //get difference between two doubles
        return Math.abs(num1-num2);
    }







    //// ## THIS PROTECTS EXPLORER PLAYERS FROM DAMAGE
    @EventHandler(priority = EventPriority.HIGHEST)
        public synchronized void onEntityDamage(EntityDamageEvent event) {

            Entity e = event.getEntity();
            if (!(e instanceof Player)) return;
            Player p = (Player) e;


            // Applies to everyone in the explorer, with or without a file open.
            if (plugin.playersInExplorer.contains(p)){
                event.setCancelled(true);
            }
    }




    //// ## THIS STOPS MOBS FROM TARGETING EXPLORER PLAYERS
    @EventHandler(priority = EventPriority.HIGHEST)
        public synchronized void onEntityTarget(EntityTargetEvent event) {

            Entity e = event.getTarget();
            if (!(e instanceof Player)) return;
            Player p = (Player) e;


            if (plugin.playersInExplorer.contains(p)){
                event.setCancelled(true);
            }


    }



}
