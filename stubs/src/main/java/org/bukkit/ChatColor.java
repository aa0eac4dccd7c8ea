// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit;

public enum ChatColor {
    /**
     * Bukkit has more colours and prints section-sign codes instead.
     */
    RED(91), GREEN(92), BLUE(94), YELLOW(93), WHITE(97);

    private final int code;

    ChatColor(int code) {
        this.code = code;
    }

    /** The console's escape code for this colour, so the stand-in's console shows it. */
    @Override
    public String toString() {
        return "\u001B[" + code + "m";
    }
}
