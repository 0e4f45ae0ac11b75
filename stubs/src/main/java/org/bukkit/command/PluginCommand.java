// Stand-in for Bukkit's PluginCommand (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's PluginCommand: a plugin.yml command with its executor and completer. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer != null) return completer.onTabComplete(sender, this, label, args);
        if (executor instanceof TabCompleter tab) return tab.onTabComplete(sender, this, label, args);
        return List.of();
    }
}
