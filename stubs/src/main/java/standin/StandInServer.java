// Stand-in for a game server, not a real one: it loads the plug-ins in plugins/, and each console
// line "NAME TEXT" is what player NAME does; "stop" or the end of the input stops it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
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
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer implements Server, PluginManager {
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Consumer<Event>> handlers = new ArrayList<>();

    /** Each of players is NAME or NAME=NODE,NODE...; all start in survival at one spot of one world. */
    public StandInServer(PrintStream out, String... players) {
        this.out = out;
        World world = new World() {
        };
        for (String player : players) {
            String[] parts = player.split("=", 2);
            Set<String> nodes = new HashSet<>(parts.length == 2 ? Arrays.asList(parts[1].split(",")) : List.of());
            this.players.put(parts[0], new StandInPlayer(parts[0], nodes, new Location(world, 0.5, 64, 0.5, 0, 0), out));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out, args);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.equals("stop");) {
            server.run(line);
        }
        server.stop();
    }

    /** Starts the plug-in whose plugin.yml the loader holds. */
    public void load(ClassLoader loader) throws Exception {
        plugins.add(JavaPluginLoader.load(loader, this, commands));
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Handlers run in getMethods order and the plugin argument is unused; Bukkit orders them
        // by priority and keeps them per plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(event -> {
                    if (method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private <T extends Event> T callEvent(T event) {
        for (Consumer<Event> handler : handlers) {
            handler.accept(event);
        }
        return event;
    }

    /** Carries out one console line: "NAME TEXT", player NAME doing TEXT. */
    public void run(String line) {
        String[] parts = line.split(" ", 2);
        StandInPlayer p = players.get(parts[0]);
        if (p == null) {
            out.println("No player is named \"" + parts[0] + "\"");
            return;
        }
        String text = parts.length == 2 ? parts[1] : "";
        switch (text) {
            case "#w" -> walk(p, 0);
            case "#a" -> walk(p, -90);
            case "#s" -> walk(p, 180);
            case "#d" -> walk(p, 90);
            case "#jump" -> move(p, 0, 1, 0);
            case "#sneak" -> {
                callEvent(new PlayerToggleSneakEvent(p, true));
                callEvent(new PlayerToggleSneakEvent(p, false));
            }
            case "#creative" -> p.gameMode = GameMode.CREATIVE;
            case "#survival" -> p.gameMode = GameMode.SURVIVAL;
            case "#hurt" -> out.println(parts[0] + (callEvent(new EntityDamageEvent(p)).isCancelled() ? " takes no damage" : " is hurt"));
            case "#target" -> out.println(callEvent(new EntityTargetEvent(p)).isCancelled() ? "No mob targets " + parts[0] : "A mob targets " + parts[0]);
            case "#quit" -> {
                callEvent(new PlayerQuitEvent(p));
                players.remove(parts[0]);
                out.println(parts[0] + " left the game");
            }
            default -> {
                if (text.startsWith("/")) {
                    command(p, text);
                } else {
                    chat(p, text);
                }
            }
        }
    }

    /** One block forward of where the player faces, turned by turn degrees clockwise. */
    private void walk(StandInPlayer p, double turn) {
        double yaw = Math.toRadians(p.getLocation().getYaw() + turn);
        move(p, -Math.sin(yaw), 0, Math.cos(yaw));
    }

    private void move(StandInPlayer p, double x, double y, double z) {
        Location l = p.getLocation();
        p.teleport(new Location(l.getWorld(), l.getX() + x, l.getY() + y, l.getZ() + z, l.getYaw(), 0));
        callEvent(new PlayerMoveEvent(p));
    }

    private void command(StandInPlayer p, String text) {
        if (callEvent(new PlayerCommandPreprocessEvent(p, text)).isCancelled()) return;
        String[] words = text.substring(1).split(" ");
        JavaPlugin plugin = commands.get(words[0]);
        if (plugin == null) {
            p.sendMessage("Unknown command \"/" + words[0] + "\"");
        } else if (!plugin.onCommand(p, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            // Bukkit sends the command's usage text from plugin.yml here instead of this fixed
            // line.
            p.sendMessage("Usage: /" + words[0]);
        }
    }

    private void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent event = callEvent(new AsyncPlayerChatEvent(p, text, new LinkedHashSet<Player>(players.values())));
        if (event.isCancelled()) return;
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage("<" + p.getName() + "> " + text);
        }
    }
}
