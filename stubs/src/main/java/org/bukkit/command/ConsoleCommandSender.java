// Stand-in for Bukkit's ConsoleCommandSender (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

/** Stand-in for Bukkit's ConsoleCommandSender. */
public interface ConsoleCommandSender extends CommandSender {}
