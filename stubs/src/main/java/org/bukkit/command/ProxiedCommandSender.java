package org.bukkit.command;

/** Stand-in for Bukkit's ProxiedCommandSender. */
public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCaller();

    CommandSender getCallee();
}
