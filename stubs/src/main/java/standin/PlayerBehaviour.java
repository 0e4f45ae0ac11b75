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

    /** The resource packs this player's game holds: id to link, in the order they were sent. */
    public final Map<UUID, String> packs = new java.util.LinkedHashMap<>();

    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        packs.remove(id);
        packs.put(id, url);
        shown("resource pack " + url + " " + java.util.HexFormat.of().formatHex(hash));
    }

    public void removeResourcePack(UUID id) { packs.remove(id); }

    public void sendPluginMessage(org.bukkit.plugin.Plugin source, String channel, byte[] message) {
        StandinServer.get().messengers().deliver((org.bukkit.entity.Player) self, channel, message);
    }

    /** A sound this player hears, printed as the game would play it. */
    public void playSound(Location at, String sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        shown("sound " + sound + " (" + category.name().toLowerCase(java.util.Locale.ROOT) + ") volume " + volume + " pitch " + pitch
            + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    public void playSound(org.bukkit.entity.Entity from, String sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        shown("sound " + sound + " (" + category.name().toLowerCase(java.util.Locale.ROOT) + ") volume " + volume + " pitch " + pitch
            + " following " + from.getName());
    }

    public void stopSound(String sound) { shown("stop sound " + sound); }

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
