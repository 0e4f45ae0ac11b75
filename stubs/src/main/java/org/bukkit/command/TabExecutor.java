// Stand-in for Bukkit's TabExecutor (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

/** Stand-in for Bukkit's TabExecutor. */
public interface TabExecutor extends CommandExecutor, TabCompleter {}
