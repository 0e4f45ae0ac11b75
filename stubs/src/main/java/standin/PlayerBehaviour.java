/* Stand-in for the server's players: name, permissions and what they are sent (printed, and kept for tests). */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class PlayerBehaviour extends LivingBehaviour {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean op;
    private boolean online = true;
    private GameMode mode = GameMode.SURVIVAL;
    /** Everything this player was sent, in order. */
    public final List<String> received = new ArrayList<>();

    public PlayerBehaviour(String name, Location location) {
        super(EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public String getDisplayName() { return thing.value("DisplayName") instanceof String s ? s : name; }

    public boolean isOnline() { return online; }

    void offline() { online = false; }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        StandinServer.get().print(name, message);
    }

    /** Anything else the server shows this player (titles, sounds, packs...), printed and kept. */
    public void shown(String what) {
        received.add(what);
        StandinServer.get().print(name, what);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        return StandinServer.get().permissionDefault(node, op);
    }

    @Override
    public boolean isPermissionSet(String node) { return permissions.containsKey(node); }

    public void permit(String node, boolean value) { permissions.put(node, value); }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public GameMode getGameMode() { return mode; }

    public void setGameMode(GameMode mode) { this.mode = mode; }

    @Override
    protected void die() {
        // A player who dies stays in the world with full health again (respawn).
        health = 20;
    }

    @Override
    public String describe() { return "Player[" + name + "]"; }
}
