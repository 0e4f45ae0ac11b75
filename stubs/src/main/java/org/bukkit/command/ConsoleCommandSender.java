package org.bukkit.command;

/** Stand-in for Bukkit's ConsoleCommandSender. */
public interface ConsoleCommandSender extends CommandSender {}
