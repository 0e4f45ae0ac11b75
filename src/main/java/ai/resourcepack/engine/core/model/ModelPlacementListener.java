package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.ModelInfo;
import ai.resourcepack.engine.api.ModelShape;
import ai.resourcepack.engine.api.Placement;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.event.ModelBreakEvent;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;
import ai.resourcepack.engine.api.event.ModelPlacedEvent;
import ai.resourcepack.engine.core.Host;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.TextColours;
import ai.resourcepack.engine.core.hook.ProtectionCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Puts models down where a player uses their item on a block, and takes them up again when the
 * player hits them. A placed model is an item display that draws it and an {@link Interaction}
 * hitbox in its block that players use and hit; the hitbox keeps the model's id, its display and
 * its yaw in its persistent data. Using a furnace, brewer or crafting station model opens it.
 */
public final class ModelPlacementListener implements Listener {

    private final Plugin plugin;
    private final Items items;
    /** Whether protection plugins are asked first ({@code models.protection-check}). */
    private final boolean protectionCheck;
    private final NamespacedKey modelKey;
    private final NamespacedKey displayKey;
    private final NamespacedKey yawKey;
    private final PieceFurnaces furnaces;
    private final PieceBrewers brewers;
    private volatile Map<ContentId, ModelInfo> models = Map.of();
    /** The models by the item that places each. */
    private volatile Map<ContentId, ModelInfo> byItem = Map.of();
    private volatile Map<ContentId, ModelShape> shapes = Map.of();

    public ModelPlacementListener(Plugin plugin, Host host, Items items, Sounds sounds, Icons icons, boolean protectionCheck) {
        this.plugin = plugin;
        this.items = items;
        this.protectionCheck = protectionCheck;
        this.modelKey = host.key("model");
        this.displayKey = host.key("model-display");
        this.yawKey = host.key("model-yaw");
        furnaces = new PieceFurnaces(plugin, items);
        brewers = new PieceBrewers(plugin);
        furnaces.sounds(sounds);
        furnaces.screens(icons::character);
        brewers.screens(icons::character);
        furnaces.yaws(anchor -> yawOf(anchor.hitbox()));
        // A hopper beside a placed piece finds it by the hitbox standing in that block.
        furnaces.finder(block -> placedIn(block).flatMap(hitbox -> infoOf(hitbox).flatMap(info -> info.furnace().map(furnace ->
                new PieceMachines.Found<>(new PieceMachines.HitboxAnchor(hitbox), furnace, info.id(), info.name())))));
        brewers.finder(block -> placedIn(block).flatMap(hitbox -> infoOf(hitbox).filter(ModelInfo::brewer).map(info ->
                new PieceMachines.Found<>(new PieceMachines.HitboxAnchor(hitbox), info.screen().orElse(info.id()), info.id(), info.name()))));
    }

    /** Serves the models of a new load; those already placed take their new definition. */
    public void replace(ModelDefinitions.Result loaded) {
        Map<ContentId, ModelInfo> placedBy = new HashMap<>();
        loaded.models().values().forEach(info -> placedBy.putIfAbsent(info.item(), info));
        models = loaded.models();
        byItem = placedBy;
        shapes = loaded.shapes();
    }

    /** Starts the machines, and wakes those in loaded chunks that still have work to do. */
    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getPluginManager().registerEvents(furnaces, plugin);
        Bukkit.getPluginManager().registerEvents(brewers, plugin);
        furnaces.adoptLoadedBlocks();
        brewers.adoptLoadedBlocks();
        // A placed model keeps its machine on its hitbox, which the block search above does not look at.
        Regions.loaded(plugin, Interaction.class, this::adopt);
    }

    /** Wakes the placed furnaces and brewers among the loaded entities that still have work to do. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Interaction hitbox) adopt(hitbox);
        }
    }

    /** Wakes the furnace or brewer a placed hitbox stands for, if it still has work to do. */
    private void adopt(Interaction hitbox) {
        ModelInfo info = infoOf(hitbox).orElse(null);
        if (info == null) return;
        PieceMachines.Anchor anchor = new PieceMachines.HitboxAnchor(hitbox);
        if (info.furnace().isPresent()) furnaces.adopt(anchor, info.furnace().get(), info.id(), info.name());
        else if (info.brewer()) brewers.adopt(anchor, info.screen().orElse(info.id()), info.id(), info.name());
    }

    /** Saves and closes every machine that is open or working. */
    public void disable() {
        furnaces.closeAll();
        brewers.closeAll();
    }

    /** The model a placed hitbox stands for, if it is one of the loaded ones. */
    public Optional<ModelInfo> infoOf(Interaction hitbox) {
        return ContentId.parse(hitbox.getPersistentDataContainer().get(modelKey, PersistentDataType.STRING)).map(models::get);
    }

    /** The shape of a model by its id; null when it is unknown. */
    public ModelShape shapeOf(String model) {
        return ContentId.parse(model).map(shapes::get).orElse(null);
    }

    // --- Putting one down ---

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        ItemStack hand = event.getItem();
        ModelInfo info = items.idOf(hand).map(byItem::get).orElse(null);
        if (info == null) return;
        // Read before cancelling, which also denies the item's use. The item's own use never happens.
        boolean refused = event.useItemInHand() == Event.Result.DENY;
        event.setCancelled(true);
        Player player = event.getPlayer();
        Block at = event.getClickedBlock().getRelative(event.getBlockFace());
        if (refused || !at.isEmpty() || placedIn(at).isPresent()) return;
        if (protectionCheck && !ProtectionCheck.mayPlace(player, at, hand)) return;
        ModelPlaceEvent ask = new ModelPlaceEvent(player, info.id(), at, hand);
        Bukkit.getPluginManager().callEvent(ask);
        if (ask.isCancelled()) return;
        ItemStack shown = hand.clone();
        shown.setAmount(1);
        // Facing the player, squared to the nearest quarter turn.
        float yaw = Math.round((player.getLocation().getYaw() + 180) / 90f) * 90f % 360;
        Placement placement = place(info, at, yaw, shown);
        if (player.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        Bukkit.getPluginManager().callEvent(new ModelPlacedEvent(player, info.id(), placement, hand));
    }

    /** The display, lifted so that it grows from its base, and the hitbox that carries its keys. */
    private Placement place(ModelInfo info, Block at, float yaw, ItemStack shown) {
        float scale = info.scale();
        Location centre = at.getLocation().add(0.5, 0.5, 0.5);
        centre.setYaw(yaw);
        ItemDisplay display = at.getWorld().spawn(centre, ItemDisplay.class, drawn -> {
            drawn.setItemStack(shown);
            drawn.setTransformation(new Transformation(new Vector3f(0, 0.5f * (scale - 1), 0), new Quaternionf(),
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            // The culling box never drops below a block.
            drawn.setDisplayWidth(Math.max(1f, info.width() * scale));
            drawn.setDisplayHeight(Math.max(1f, info.height() * scale));
        });
        float width = info.width() * scale;
        float height = info.height() * scale;
        if (info.solid()) {
            width = Math.max(width, 1.02f);
            height = Math.max(height, 1.01f);
        }
        float hitboxWidth = width;
        float hitboxHeight = height;
        Interaction hitbox = at.getWorld().spawn(at.getLocation().add(0.5, 0, 0.5), Interaction.class, box -> {
            box.setInteractionWidth(hitboxWidth);
            box.setInteractionHeight(hitboxHeight);
            PersistentDataContainer data = box.getPersistentDataContainer();
            data.set(modelKey, PersistentDataType.STRING, info.id().toString());
            data.set(displayKey, PersistentDataType.STRING, display.getUniqueId().toString());
            data.set(yawKey, PersistentDataType.FLOAT, yaw);
        });
        return new Placement(info.id(), hitbox, display);
    }

    // --- Using one ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUse(PlayerInteractEntityEvent event) {
        if (event.getHand() == EquipmentSlot.OFF_HAND || !(event.getRightClicked() instanceof Interaction hitbox)) return;
        ModelInfo info = infoOf(hitbox).orElse(null);
        if (info == null) return;
        event.setCancelled(true);
        Player player = event.getPlayer();
        PieceMachines.Anchor anchor = new PieceMachines.HitboxAnchor(hitbox);
        if (info.furnace().isPresent()) {
            furnaces.open(player, anchor, info.furnace().get(), info.id(), info.name());
        } else if (info.brewer()) {
            brewers.open(player, anchor, info.screen().orElse(info.id()), info.id(), info.name());
        } else {
            info.station().ifPresent(station -> StationScreens.open(player, station, hitbox.getLocation(),
                    TextColours.colour(info.name())));
        }
    }

    // --- Taking one up ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Interaction hitbox) || !(event.getDamager() instanceof Player player)) return;
        ModelInfo info = infoOf(hitbox).orElse(null);
        if (info == null) return;
        event.setCancelled(true);
        Block at = hitbox.getLocation().getBlock();
        if (protectionCheck && !ProtectionCheck.mayBreak(player, at)) return;
        ItemDisplay display = displayOf(hitbox);
        ModelBreakEvent ask = new ModelBreakEvent(info.id(), hitbox, new Placement(info.id(), hitbox, display),
                at.getLocation(), player, player.getGameMode() != GameMode.CREATIVE);
        Bukkit.getPluginManager().callEvent(ask);
        if (ask.isCancelled()) return;
        // What a machine held falls where it stood.
        PieceMachines.Anchor anchor = new PieceMachines.HitboxAnchor(hitbox);
        List<ItemStack> held = new ArrayList<>();
        if (info.furnace().isPresent()) held.addAll(furnaces.removed(anchor));
        if (info.brewer()) held.addAll(brewers.removed(anchor));
        Location centre = at.getLocation().add(0.5, 0.5, 0.5);
        held.forEach(stack -> at.getWorld().dropItemNaturally(centre, stack));
        ItemStack back = display != null && display.getItemStack() != null ? display.getItemStack().clone()
                : items.create(info.item()).orElse(null);
        if (display != null) display.remove();
        hitbox.remove();
        if (ask.isDropItem() && back != null) {
            player.getInventory().addItem(back).values().forEach(left -> at.getWorld().dropItemNaturally(centre, left));
        }
    }

    // --- Finding them ---

    /** The hitbox of a placed model standing in the block. */
    private Optional<Interaction> placedIn(Block block) {
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        for (Entity entity : block.getWorld().getNearbyEntities(centre, 0.5, 0.5, 0.5)) {
            if (entity instanceof Interaction hitbox && hitbox.getLocation().getBlock().equals(block)
                    && hitbox.getPersistentDataContainer().has(modelKey, PersistentDataType.STRING)) {
                return Optional.of(hitbox);
            }
        }
        return Optional.empty();
    }

    private ItemDisplay displayOf(Interaction hitbox) {
        String id = hitbox.getPersistentDataContainer().get(displayKey, PersistentDataType.STRING);
        try {
            return id != null && Bukkit.getEntity(UUID.fromString(id)) instanceof ItemDisplay display ? display : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** The yaw a model was placed or turned to; 0 for no hitbox. */
    private float yawOf(Interaction hitbox) {
        Float yaw = hitbox == null ? null : hitbox.getPersistentDataContainer().get(yawKey, PersistentDataType.FLOAT);
        return yaw == null ? 0f : yaw;
    }
}
