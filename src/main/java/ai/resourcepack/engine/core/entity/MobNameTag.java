package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.core.version.Vanilla;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A mob's nametag: one TextDisplay riding the mob, showing its CustomName.
 *
 * <p>The tag is lifted to the mob's measured height. Unless the custom name is
 * set always visible, the tag is hidden per player and shown only to those
 * near enough who aim at the mob with no block in between.
 */
final class MobNameTag {

    /** Ticks between rereads of the custom name. */
    static final int REFRESH = 10;

    static final double GAP = 0.275;

    /** How near a player must be to the mob's feet for the tag to be shown to them. */
    static final double NEAR = 16.0;

    /** How far the measured lift may drift before the transform is rewritten. */
    static final float SETTLE = 0.01f;

    private final Plugin plugin;
    private final NamespacedKey key;

    /** Marks tags spawned in this session, so ones left by another are told apart. */
    private final String session;

    private TextDisplay tag;
    private String text;

    /** Whether the tag is shown to everyone. */
    private boolean always;

    /** The last lift written, or NaN until the first one. Kept to skip re-writes. */
    private float lift = Float.NaN;

    /** The mob's height, as last measured. */
    private double top;

    /** When the custom name is next read. */
    private long nextRefresh;
    private final Set<UUID> viewers = new HashSet<>();

    MobNameTag(Plugin plugin, NamespacedKey key, String session) {
        this.plugin = plugin;
        this.key = key;
        this.session = session;
    }

    /**
     * Refresh the tag from the body's custom name, keep it placed, and decide
     * who may see it.
     */
    void look(LivingEntity body, boolean dressed, DoubleSupplier height, double guess, long now) {
        // A tag that has stopped being valid forces a reread at once, without waiting out the rest
        // of the REFRESH ticks.
        if (now >= nextRefresh || tag != null && !tag.isValid()) {
            nextRefresh = now + REFRESH;
            String name = dressed ? body.getCustomName() : null;
            if (name == null || name.isEmpty()) {
                remove();
                return;
            }

            boolean show = body.isCustomNameVisible();
            // Visibility for everyone is only set when the tag spawns, so a change to it needs a
            // new entity, as does a tag that has come off this body.
            if (tag != null && (!tag.isValid() || !body.equals(tag.getVehicle()) || show != always)) {
                remove();
            }
            // Measured only when there is a name to show.
            top = height.getAsDouble();
            if (tag == null) spawn(body, name, show, guess);
            else if (!name.equals(text)) {
                tag.setText(name);
                text = name;
            }
        }
        if (tag == null) return;
        place(body);
        if (!always) aim(body);
    }

    /** Take the tag down and forget everything about it. */
    void remove() {
        // State is cleared before the entity goes. Setting nextRefresh to 0 makes the next look()
        // reread the name straight away.
        TextDisplay gone = tag;
        tag = null;
        text = null;
        lift = Float.NaN;
        viewers.clear();
        nextRefresh = 0;
        if (gone != null && gone.isValid()) Regions.remove(plugin, gone);
    }

    /** Spawn the tag, marked with this session, and mount it on the mob. */
    private void spawn(LivingEntity body, String name, boolean show, double guess) {
        // The tag starts at the guessed height, and the transform lifts it the rest of the way: a
        // measured top of 1.95 over a guess of 1.8 gives a lift of 0.15.
        Location at = body.getLocation().add(0, guess, 0);
        at.setYaw(0);
        at.setPitch(0);
        float first = settle(top - guess);
        tag = Spawning.spawn(body.getWorld(), at, TextDisplay.class, t -> {
            t.setText(name);
            t.setBillboard(Display.Billboard.CENTER);
            t.setSeeThrough(false);
            t.setShadowed(true);
            t.setDefaultBackground(true);
            t.setPersistent(false);
            // Hidden unless always shown; aim() shows it per player
            t.setVisibleByDefault(show);
            // Lifted to the measured top from the start
            t.setTransformation(translated(first));
            t.getPersistentDataContainer().set(key, PersistentDataType.STRING, session);
        });
        body.addPassenger(tag);
        text = name;
        always = show;
        lift = first;
    }

    /**
     * Keep the tag's lift matching the mob's measured height, rewriting the
     * transform only when it drifts past {@link #SETTLE}.
     */
    private void place(LivingEntity body) {
        // The distance from the feet at which the tag actually rides. The lift adds whatever is
        // left to reach the measured top: a top of 2.0 with the tag riding 1.8 above gives a lift
        // of 0.2.
        double above = tag.getLocation().getY() - body.getLocation().getY();
        float wanted = settle(top - above);
        // A comparison with NaN is always false, so without the NaN test the first lift would
        // never be written.
        if (Float.isNaN(lift) || Math.abs(wanted - lift) > SETTLE) {
            tag.setTransformation(translated(wanted));
            lift = wanted;
        }
    }

    /** Held to the millimetre, so a measurement that changes nothing changes nothing on screen either. */
    private static float settle(double value) {
        // For example, 0.12349 becomes 123.49, rounds to 123 and comes back as 0.123.
        return Math.round(value * 1000) / 1000f;
    }

    /** The tag's transform: a lift and nothing else. */
    private static Transformation translated(float y) {
        return new Transformation(new Vector3f(0, y, 0), new Quaternionf(), new Vector3f(1, 1, 1),
                new Quaternionf());
    }

    /** Show the tag to whoever is looking at the mob, hide it from those who are not. */
    private void aim(LivingEntity body) {
        Location at = body.getLocation();
        BoundingBox box = body.getBoundingBox();
        World world = body.getWorld();
        Set<UUID> aiming = null;

        for (Player player : world.getPlayers()) {
            // Squared distances avoid a square root, so the limit is 16 × 16 = 256.
            if (player.getLocation().distanceSquared(at) > NEAR * NEAR) continue;
            if (!aims(player, box, world)) continue;
            // The set is made only once someone aims. While it is null, the loop below hides the
            // tag from every current viewer.
            if (aiming == null) aiming = new HashSet<>();
            aiming.add(player.getUniqueId());
            // Only changes are sent
            if (viewers.add(player.getUniqueId())) visible(player, true);
        }

        Iterator<UUID> it = viewers.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (aiming != null && aiming.contains(id)) continue;
            it.remove();
            // A player who has gone offline is only dropped from the set. Nothing is sent to them.
            Player player = Bukkit.getPlayer(id);
            if (player != null) visible(player, false);
        }
    }

    /** Show or hide the tag for one player, scheduled through {@link Tasks}. */
    private void visible(Player player, boolean show) {
        // The tag is captured now, because the field may be replaced or cleared before the task
        // runs. The validity check then skips a tag that is already gone.
        TextDisplay shown = tag;
        Tasks.now(plugin, player, () -> {
            if (!shown.isValid()) return;
            if (show) player.showEntity(plugin, shown);
            else player.hideEntity(plugin, shown);
        });
    }

    /**
     * Whether the player aims at the mob's bounding box within reach, with no
     * block in between.
     */
    static boolean aims(Player player, BoundingBox box, World world) {
        // Spectators never see the tag through aiming.
        if (player.getGameMode() == GameMode.SPECTATOR) return false;

        Location eye = player.getEyeLocation();
        Vector from = eye.toVector();
        Vector direction = eye.getDirection();
        // Null when the look ray misses the box or meets it beyond reach.
        RayTraceResult hit = box.rayTrace(from, direction, reach(player));
        if (hit == null) return false;

        // Blocks are only checked where the player is owned; elsewhere the tag is shown.
        if (!Tasks.owns(player)) return true;

        // An eye at or inside the box sees it.
        double distance = hit.getHitPosition().distance(from);
        // Blocks are traced only as far as the hit on the box, so blocks behind the mob do not
        // hide the tag. Passable blocks and fluids do not block it.
        return distance < 1e-3
                || world.rayTraceBlocks(eye, direction, distance, FluidCollisionMode.NEVER, true) == null;
    }

    /** The player's entity interaction range, or the vanilla default where this version has no such attribute. */
    private static double reach(Player player) {
        Attribute range = Vanilla.attribute("entity_interaction_range").orElse(null);
        AttributeInstance instance = range == null ? null : player.getAttribute(range);
        if (instance != null) return instance.getValue();
        return player.getGameMode() == GameMode.CREATIVE ? 6 : 3;
    }

    /** Whether the entity is one of this plugin's name tags. */
    static boolean isTag(Entity entity, NamespacedKey key) {
        return entity instanceof TextDisplay
                && entity.getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    /** Whether the tag was spawned by this session. */
    static boolean ours(Entity entity, NamespacedKey key, String session) {
        // An entity with no mark gives null, and that never equals the session. isTag matches tags
        // from any session, while this matches only the current one.
        return session.equals(entity.getPersistentDataContainer().get(key, PersistentDataType.STRING));
    }
}
