// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;
    private final Set<Player> recipients;

    /**
     * Fired synchronously here, unlike Bukkit's asynchronous chat.
     */
    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        super(player);
        this.message = message;
        this.recipients = recipients;
    }

    public String getMessage() {
        return message;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }
}
