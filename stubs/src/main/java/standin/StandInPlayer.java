// Part of the stand-in server, not a real game client: a player driven from the console.
package standin;

import java.io.PrintStream;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

class StandInPlayer implements Player {
    /** Ends each printed message, so the next line starts in the console's own colour. */
    private static final String RESET = "\u001B[0m";

    private final String name;
    private final Set<String> nodes;
    private final PrintStream out;
    private Location location;
    GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(String name, Set<String> nodes, Location location, PrintStream out) {
        this.name = name;
        this.nodes = nodes;
        this.location = location;
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message + RESET);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String node) {
        // Only the player's listed nodes count; Bukkit also applies plugin.yml defaults and child
        // nodes.
        return nodes.contains(node);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }
}
