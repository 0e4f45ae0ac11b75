/* Stand-in for the server's boss bars: each player who has one is shown its title (printed, and kept for tests). */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBarBehaviour extends Behaviour {
    private final List<Player> players = new ArrayList<>();
    private String title;

    public BossBarBehaviour(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
        for (Player player : players) show(player);
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        show(player);
    }

    public void removeAll() {
        for (Player player : players) ((PlayerBehaviour) Things.behaviour(player)).shown("boss bar removed");
        players.clear();
    }

    public List<Player> getPlayers() { return List.copyOf(players); }

    private void show(Player player) {
        ((PlayerBehaviour) Things.behaviour(player)).shown("boss bar: " + title);
    }
}
