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

    /** A hit that lands is shown to the player: printed and kept. */
    @Override
    public void damage(double amount, org.bukkit.entity.Entity source) {
        double before = health;
        super.damage(amount, source);
        if (health < before) shown("hurt " + (before - health) + (source == null ? "" : " by " + source.getName())
            + ", " + health + " health left");
    }

    public String getDisplayName() { return thing.value("DisplayName") instanceof String s ? s : name; }

    public boolean isOnline() { return online; }

    void offline() { online = false; }

    /** A player who left is no longer valid, as on the server. */
    @Override
    public boolean isValid() { return online && !removed; }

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
        shown("resource pack " + url + " " + java.util.HexFormat.of().formatHex(hash) + (force ? " required" : "")
            + (prompt == null ? "" : " prompt: " + prompt));
    }

    public void removeResourcePack(UUID id) { packs.remove(id); }

    /** The game is told to forget the entity; a Bedrock player's Geyser stand-in despawns it. */
    public void hideEntity(org.bukkit.plugin.Plugin plugin, org.bukkit.entity.Entity entity) {
        org.geysermc.geyser.GeyserImpl.sent((org.bukkit.entity.Player) self, entity, false);
    }

    /** The game is sent the entity again; a Bedrock player's Geyser stand-in draws it anew. */
    public void showEntity(org.bukkit.plugin.Plugin plugin, org.bukkit.entity.Entity entity) {
        org.geysermc.geyser.GeyserImpl.sent((org.bukkit.entity.Player) self, entity, true);
    }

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

    /** A title on this player's screen, printed with its fade-in, stay and fade-out in ticks. */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        shown("title " + title + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle)
            + " (in " + fadeIn + ", stay " + stay + ", out " + fadeOut + ")");
    }

    public void resetTitle() { shown("title reset"); }

    /** Chat components, sent as their legacy text. */
    public org.bukkit.entity.Player.Spigot spigot() {
        return new org.bukkit.entity.Player.Spigot() {
            @Override
            public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
                PlayerBehaviour.this.sendMessage(net.md_5.bungee.api.chat.TextComponent.toLegacyText(components));
            }
        };
    }

    private org.bukkit.inventory.PlayerInventory inventory;
    /** The screen open now, or null. */
    private org.bukkit.inventory.Inventory open;

    public org.bukkit.inventory.PlayerInventory getInventory() {
        if (inventory == null) inventory = Things.make(new InventoryBehaviour(new org.bukkit.inventory.ItemStack[41]), org.bukkit.inventory.PlayerInventory.class);
        return inventory;
    }

    /** Opens an inventory's screen, closing the one open before; printed with its title. */
    public org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory screen) {
        closeInventory();
        open = screen;
        InventoryBehaviour behaviour = Things.behaviour(screen);
        behaviour.getViewers().add((org.bukkit.entity.HumanEntity) self);
        shown("screen " + behaviour.title());
        return getOpenInventory();
    }

    /** The screen open now: an open inventory's, else the player's own. */
    public org.bukkit.inventory.InventoryView getOpenInventory() {
        org.bukkit.inventory.InventoryView view = Things.make(new Behaviour(), org.bukkit.inventory.InventoryView.class);
        Things.behaviour(view).thing().value("TopInventory", open != null ? open : getInventory());
        return view;
    }

    /** Closes the open screen: InventoryCloseEvent while the player still looks at it, then it is gone. */
    public void closeInventory() {
        if (open == null) return;
        org.bukkit.inventory.Inventory closing = open;
        StandinServer.get().getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(closing, (org.bukkit.entity.HumanEntity) self));
        ((InventoryBehaviour) Things.behaviour(closing)).getViewers().remove(self);
        open = null;
    }

    public org.bukkit.inventory.InventoryView openWorkbench(Location at, boolean force) { return station("crafting table"); }

    public org.bukkit.inventory.InventoryView openEnchanting(Location at, boolean force) { return station("enchanting table"); }

    private org.bukkit.inventory.InventoryView station(String name) {
        closeInventory();
        shown("screen " + name);
        return getOpenInventory();
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        return StandinServer.get().permissionDefault(node, isOp());
    }

    @Override
    public boolean isPermissionSet(String node) { return permissions.containsKey(node); }

    public void permit(String node, boolean value) { permissions.put(node, value); }

    @Override
    public boolean isOp() { return StandinServer.get().ops.contains(name); }

    public void setOp(boolean op) {
        if (op) StandinServer.get().ops.add(name);
        else StandinServer.get().ops.remove(name);
    }

    /** What the player wears, slot by slot. */
    private final org.bukkit.inventory.EntityEquipment equipment =
        Things.make(new EquipmentBehaviour(), org.bukkit.inventory.EntityEquipment.class);

    public org.bukkit.inventory.EntityEquipment getEquipment() { return equipment; }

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
