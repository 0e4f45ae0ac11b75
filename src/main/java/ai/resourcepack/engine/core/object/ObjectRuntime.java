/*
 * Tracks every ITEM_DISPLAY tagged as an object in a map keyed by entity UUID, and advances each
 * one once per server tick. Displays enter the map through spawn, which writes the tags, or
 * through adopt, which reads them back at start, on entity load, or when at meets an untracked
 * display. tickAll bumps the shared tick counter, drops invalid entries and hands each live object
 * to the fan-out with tickOne as the callback. State is written back through persist on unload and
 * on stop. Without an ObjectItems, start, spawn and adopt all return at once, so nothing is ever
 * tracked.
 */
package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ShaderObjectInfo;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Keeps every live 3D object playing. One global timer advances every object once per tick; an
 * object is an ITEM_DISPLAY. Objects are rediscovered by their persistent tag when entities load.
 */
public final class ObjectRuntime implements Listener {

    /** Ticks a display takes to glide between transforms. */
    static final int MOVE_TICKS = 2;

    private final Plugin plugin;
    private final ObjectCatalogue catalogue;
    private final ObjectItems items;
    private final Logger log;

    /**
     * These plugin-scoped keys hold each object's state on the entity itself, so it can be read
     * back after the entity unloads; spawn writes their starting values.
     */
    final NamespacedKey idKey;
    final NamespacedKey stateKey;
    final NamespacedKey previousKey;
    final NamespacedKey startKey;
    final NamespacedKey seedKey;
    final NamespacedKey sizeKey;
    /** The accumulated turn, stored as "x,y,z". */
    final NamespacedKey turnKey;

    /**
     * A concurrent map lets the timer, the event handlers and the public lookups read and remove
     * entries without a lock.
     */
    private final Map<UUID, Driven> live = new ConcurrentHashMap<>();
    private final Regions.Fanout<Driven> each;
    private Tasks.Handle ticker;
    /**
     * Counts timer ticks since construction. Only tickAll writes it, and volatile makes each new
     * value visible to readers on other threads.
     */
    private volatile long tick;

    public ObjectRuntime(Plugin plugin, ObjectCatalogue catalogue, ObjectItems items) {
        this.plugin = plugin;
        this.catalogue = catalogue;
        this.items = items;
        this.log = plugin.getLogger();
        this.each = new Regions.Fanout<>(plugin);
        this.idKey = new NamespacedKey(plugin, "object");
        this.stateKey = new NamespacedKey(plugin, "object-state");
        this.previousKey = new NamespacedKey(plugin, "object-previous");
        this.startKey = new NamespacedKey(plugin, "object-start");
        this.seedKey = new NamespacedKey(plugin, "object-seed");
        this.sizeKey = new NamespacedKey(plugin, "object-size");
        this.turnKey = new NamespacedKey(plugin, "object-turn");
    }

    public boolean supported() {
        return items != null;
    }

    public ObjectCatalogue catalogue() {
        return catalogue;
    }

    ObjectItems items() {
        return items;
    }

    Logger log() {
        return log;
    }

    Plugin plugin() {
        return plugin;
    }

    long now() {
        return tick;
    }

    public void start() {
        if (items == null) {
            return;
        }
        // The null check stops a second start from adding a second timer; the timer first fires
        // after one tick, then every tick.
        if (ticker == null) {
            ticker = Tasks.globalTimer(plugin, this::tickAll, 1L, 1L);
        }
        // adopt is handed to Regions.loaded for ItemDisplay entities, covering displays that are
        // already loaded and so raise no load event.
        Regions.loaded(plugin, ItemDisplay.class, this::adopt);
    }

    public void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // Save every object's state before letting go of it.
        for (Driven driven : live.values()) {
            driven.persist();
        }
        live.clear();
        each.clear();
    }

    /**
     * Places one object at a location, ignoring the location's yaw and pitch. A size of 0 or
     * less uses the catalogue default.
     */
    public Optional<Driven> spawn(Location where, ShaderObjectInfo info, double size) {
        if (items == null || where == null || where.getWorld() == null || info == null) {
            return Optional.empty();
        }
        // A size of 0 or less takes the info default, so size 0 with an info size of 2 gives a
        // diameter of 2.
        double diameter = size > 0 ? size : info.size();
        Location at = where.clone();
        // Yaw and pitch are zeroed on a copy because turns are tracked separately in turnKey,
        // starting at "0,0,0".
        at.setYaw(0);
        at.setPitch(0);
        ItemDisplay display = Spawning.spawn(where.getWorld(), at, ItemDisplay.class, d -> {
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            d.setBillboard(Display.Billboard.FIXED);
            // View range is one eighth of the diameter but never below 1: diameter 4 gives 1, and
            // diameter 40 gives 5.
            d.setViewRange((float) Math.max(1.0, diameter / 8.0));
            ObjectItems.glide(d, MOVE_TICKS);
            d.setPersistent(true);
            PersistentDataContainer data = d.getPersistentDataContainer();
            data.set(idKey, PersistentDataType.STRING, info.id().toString());
            data.set(stateKey, PersistentDataType.INTEGER, 0);
            data.set(previousKey, PersistentDataType.INTEGER, 0);
            data.set(startKey, PersistentDataType.LONG, -1L);
            // A per-object seed from 0 to 15, taken from the entity's UUID.
            data.set(seedKey, PersistentDataType.INTEGER, Math.floorMod(d.getUniqueId().hashCode(), 16));
            data.set(sizeKey, PersistentDataType.DOUBLE, diameter);
            data.set(turnKey, PersistentDataType.STRING, "0,0,0");
        });
        // The object is registered only after its item and zero-tick starting transform are
        // applied.
        Driven driven = new Driven(this, display, info);
        driven.applyItem();
        driven.applyTransform(0);
        live.put(display.getUniqueId(), driven);
        return Optional.of(driven);
    }

    /** The object on an entity, adopting an untracked display the tag says is an object. */
    public Optional<Driven> at(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        Driven known = live.get(entity.getUniqueId());
        if (known != null) {
            // A tracked but invalid entry is reported as absent; tickAll removes it on its next
            // pass.
            return known.isValid() ? Optional.of(known) : Optional.empty();
        }
        return entity instanceof ItemDisplay display
                ? Optional.ofNullable(adopt(display)) : Optional.empty();
    }

    /** Live objects whose position is within radius blocks of near, nearest first. */
    public List<Driven> near(Location near, double radius) {
        List<Driven> found = new ArrayList<>();
        if (near == null || near.getWorld() == null) {
            return found;
        }
        // Distances are compared squared to skip the square root, so radius 3 accepts a squared
        // distance of up to 9. The same-world check comes first because Location.distanceSquared
        // throws for locations in different worlds.
        double limit = radius * radius;
        for (Driven driven : live.values()) {
            if (driven.isValid() && driven.entity().getWorld().equals(near.getWorld())
                    && driven.entity().getLocation().distanceSquared(near) <= limit) {
                found.add(driven);
            }
        }
        found.sort(Comparator.comparingDouble(
                d -> d.entity().getLocation().distanceSquared(near)));
        return found;
    }

    public List<Driven> loaded() {
        List<Driven> out = new ArrayList<>();
        for (Driven driven : live.values()) {
            if (driven.isValid()) {
                out.add(driven);
            }
        }
        return out;
    }

    void forget(Driven driven) {
        live.remove(driven.entity().getUniqueId());
    }

    /**
     * Returns null and leaves the display untouched when it has no id tag, the tag does not parse,
     * or the catalogue no longer lists it. An already tracked display is returned as it is; only a
     * newly tracked one gets settleIfOld, so repeated load events do not run it again.
     */
    private Driven adopt(ItemDisplay display) {
        if (items == null) {
            return null;
        }
        String id = display.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        if (id == null) {
            return null;
        }
        Optional<ShaderObjectInfo> info = ContentId.parse(id).flatMap(catalogue::info);
        if (info.isEmpty()) {
            return null; // no longer in the catalogue; the display is left as it is
        }
        Driven driven = live.get(display.getUniqueId());
        if (driven == null) {
            driven = new Driven(this, display, info.get());
            live.put(display.getUniqueId(), driven);
            driven.settleIfOld();
        }
        return driven;
    }

    private void tickAll() {
        tick++;
        if (live.isEmpty()) {
            return;
        }
        // The loop walks a snapshot, so removals made during it do not disturb the iteration.
        for (Driven driven : new ArrayList<>(live.values())) {
            if (!driven.isValid()) {
                live.remove(driven.entity().getUniqueId());
                continue;
            }
            each.on(driven, driven.entity(), this::tickOne);
        }
    }

    /**
     * Only RuntimeException is caught; stop ends that one object's sequence while the others keep
     * ticking.
     */
    private void tickOne(Driven driven) {
        try {
            driven.tick();
        } catch (RuntimeException e) {
            // One object's failing sequence stops only that object.
            log.warning("A 3D object (" + driven.id() + ") stopped its sequence: " + e);
            driven.stop();
        }
    }

    @EventHandler
    public void onLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof ItemDisplay display) {
                adopt(display);
            }
        }
    }

    @EventHandler
    public void onUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Only displays this runtime tracks are persisted, and each is removed so the timer
            // stops touching it.
            Driven driven = live.remove(entity.getUniqueId());
            if (driven != null) {
                driven.persist();
            }
        }
    }
}
