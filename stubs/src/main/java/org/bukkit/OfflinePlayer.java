// Stand-in for Bukkit's OfflinePlayer (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's OfflinePlayer: a player the server knows of, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    Player getPlayer();
}
