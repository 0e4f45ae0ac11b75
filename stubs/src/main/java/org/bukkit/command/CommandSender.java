// Stand-in for Bukkit's CommandSender (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Stand-in for Bukkit's CommandSender. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();
}
