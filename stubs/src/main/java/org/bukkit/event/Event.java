// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event here can be cancelled; in Bukkit only Cancellable ones can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
