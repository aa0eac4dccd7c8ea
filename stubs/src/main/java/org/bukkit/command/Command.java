// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
