// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);
}
