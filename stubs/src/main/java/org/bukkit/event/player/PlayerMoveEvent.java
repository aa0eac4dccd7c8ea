// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    /**
     * No getFrom or getTo, unlike Bukkit's.
     */
    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
