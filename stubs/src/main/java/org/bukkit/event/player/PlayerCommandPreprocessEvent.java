// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    /**
     * Final here; Bukkit's has setMessage.
     */
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
