// Stand-in for Bukkit's BossBar (the real API is not served here): only the members RPEngine calls.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's BossBar (served by standin.BossBarBehaviour). */
public interface BossBar {
    String getTitle();

    void setTitle(String title);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    void removePlayer(Player player);

    void setVisible(boolean visible);

    void setColor(BarColor color);

    void setStyle(BarStyle style);
}
