// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSneakEvent extends PlayerEvent {
    private final boolean sneaking;

    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        super(player);
        this.sneaking = sneaking;
    }

    public boolean isSneaking() {
        return sneaking;
    }
}
