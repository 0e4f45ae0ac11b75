// Stand-in for Bukkit's Command (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Bukkit's Command: a name and its aliases. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getLabel() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
