// Stand-in for Bukkit's ProxiedCommandSender (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

/** Stand-in for Bukkit's ProxiedCommandSender. */
public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCaller();

    CommandSender getCallee();
}
