package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ModelInfo;
import ai.resourcepack.engine.api.ModelShape;
import ai.resourcepack.engine.core.Host;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * Nudges, turns and resizes a placed model. Everything lives on the interaction entity as PDC — the
 * offset, the accumulated turn, size, and placed yaw — and the display entities are derived from
 * those numbers, never the other way round.
 *
 * <p>The offset is capped at ±1 block.
 */
public final class ModelAdjust {

    /** How far, in blocks, a display may be nudged from the hitbox. */
    public static final double MAX_OFFSET = 1.0;

    /** Smallest size a display can be set to. */
    public static final float MIN_SIZE = 0.125f;

    /** Biggest size a display can be set to. */
    public static final float MAX_SIZE = 8.0f;

    /** PDC key for the stored offset. */
    static final String OFFSET_KEY = "model-offset";

    /** PDC key for the total turn applied since placement. */
    static final String TURNED_KEY = "model-turned";

    /** PDC key for the size the model had before its first resize. */
    private static final String PLACED_SIZE_KEY = "model-placed-size";

    /** How far to look for a placed model. */
    private static final double REACH = 8.0;

    private final Plugin plugin;
    private final RigAnimator animator;
    private final ModelPlacementListener pieces;
    private final Function<String, ModelShape> shapes;

    private final NamespacedKey offset;
    private final NamespacedKey turned;
    private final NamespacedKey placedSize;
    private final NamespacedKey rigModel;
    private final NamespacedKey pieceModel;
    private final NamespacedKey placedYaw;
    private final NamespacedKey scale;
    private final NamespacedKey itemScale;
    private final NamespacedKey partYaw;
    private final NamespacedKey displays;
    private final NamespacedKey pieceDisplay;
    private final NamespacedKey legacyDisplay;
    private final NamespacedKey entityMarker;

    /**
     * @param plugin   owning plugin, for scheduling
     * @param host     host abstraction that creates the PDC keys
     * @param animator the rig animator, so a moved prop stays on its keyframe
     * @param pieces   the placement listener that knows a placed piece's model info; may be null
     * @param shapes   looks up a prop's model by id, to know how big it is; returns null when unknown
     */
    public ModelAdjust(Plugin plugin, Host host, RigAnimator animator, ModelPlacementListener pieces,
            Function<String, ModelShape> shapes) {
        this.plugin = plugin;
        this.animator = animator;
        this.pieces = pieces;
        this.shapes = shapes;
        this.offset = host.key(OFFSET_KEY);
        this.turned = host.key(TURNED_KEY);
        this.placedSize = host.key(PLACED_SIZE_KEY);
        this.rigModel = host.key("model-id");
        this.pieceModel = host.key("model");
        this.placedYaw = host.key("model-yaw");
        this.scale = host.key("rig-scale");
        this.itemScale = host.key("rig-item-scale");
        this.partYaw = host.key("rig-yaw");
        this.displays = host.key("display-uuids");
        this.pieceDisplay = host.key("model-display");
        this.legacyDisplay = host.key("display-uuid");
        this.entityMarker = host.key("entity");
    }

    /** Where a display sits now about its hitbox, in blocks, with its yaw and size. */
    public record Adjustment(double x, double y, double z, float yaw, float size) {
    }

    // ------------------------------------------------------------------ hitbox

    /** The placed model's hitbox the player is looking at, if any. */
    public Optional<Interaction> lookedAt(Player player) {
        // Only entities are traced, so blocks in between do not stop the search. The filter lets
        // only placed-model hitboxes count as hits within REACH, with a 0.1 margin around each
        // box.
        RayTraceResult hit = player.getWorld().rayTraceEntities(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), REACH, 0.1,
                entity -> entity instanceof Interaction interaction && isPlaced(interaction));
        // The cast cannot fail because the filter accepted only Interaction entities.
        return hit == null ? Optional.empty() : Optional.of((Interaction) hit.getHitEntity());
    }

    /** Whether this interaction is the hitbox of a placed model. */
    public boolean isPlaced(Interaction hitbox) {
        if (hitbox == null || !hitbox.isValid()) {
            return false;
        }
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        if (!data.has(rigModel, PersistentDataType.STRING)
                && !data.has(pieceModel, PersistentDataType.STRING)) {
            return false;
        }
        // Entity-bound hitboxes and ones riding a vehicle are not placed models.
        if (data.has(entityMarker, PersistentDataType.STRING) || hitbox.getVehicle() != null) {
            return false;
        }
        // A carried anchor is skipped until it is set down.
        return !RigPlacementListener.isCarriedAnchor(hitbox);
    }

    /** The id of the model a carrier holds, for messages and the stats. */
    public String nameOf(Interaction hitbox) {
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        String prop = data.get(pieceModel, PersistentDataType.STRING);
        if (prop != null) {
            return prop;
        }
        String id = data.get(rigModel, PersistentDataType.STRING);
        // A piece id is returned as stored, but a rig id is prefixed "studio:". If both keys are
        // present, the piece id wins.
        return id == null ? "model" : "studio:" + id;
    }

    // ------------------------------------------------------------------ reading

    /** Where the display sits now. Missing values read as unmoved. */
    public Adjustment of(Interaction hitbox) {
        // This local shadows the field, so the key is reached through this.offset.
        double[] offset = offsetOf(hitbox.getPersistentDataContainer(), this.offset);
        return new Adjustment(offset[0], offset[1], offset[2], yawOf(hitbox), sizeOf(hitbox));
    }

    /** Decodes a stored offset, defaulting every fault to none. */
    static double[] offsetOf(PersistentDataContainer data, NamespacedKey key) {
        String stored = data.get(key, PersistentDataType.STRING);
        if (stored == null) {
            return new double[3];
        }
        // split drops trailing empty strings, so "1,2," gives two parts and reads as no offset.
        String[] parts = stored.split(",");
        if (parts.length != 3) {
            return new double[3]; // a malformed entry reads as none, never as an exception
        }
        try {
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) {
                double value = Double.parseDouble(parts[i].trim());
                // Double.parseDouble accepts "NaN" and "Infinity", so those read as 0. Stored
                // values are clamped on read: "2.5,0,-3" reads as [1, 0, -1].
                out[i] = Double.isFinite(value) ? clampOffset(value) : 0.0;
            }
            return out;
        } catch (NumberFormatException ignored) {
            return new double[3];
        }
    }

    /** The yaw the carrier sits at: the recorded placed yaw, else taken from its displays. */
    private float yawOf(Interaction hitbox) {
        Float recorded = hitbox.getPersistentDataContainer().get(placedYaw, PersistentDataType.FLOAT);
        // A NaN or infinite recorded yaw is ignored and falls through to the displays.
        if (recorded != null && Float.isFinite(recorded)) {
            return recorded;
        }
        // No recorded yaw: a plain display gives its own yaw, a rig part its stored part yaw.
        for (Entity entity : displaysOf(hitbox)) {
            // Only the first display decides. A display without a part yaw gives its entity yaw,
            // and a rig part gives its stored part yaw.
            if (!entity.getPersistentDataContainer().has(partYaw, PersistentDataType.FLOAT)) {
                return entity.getLocation().getYaw();
            }
            Float rig = entity.getPersistentDataContainer().get(partYaw, PersistentDataType.FLOAT);
            if (rig != null) {
                return rig;
            }
        }
        return 0f;
    }

    /** The size a carrier holds. Absent or invalid means 1. */
    private float sizeOf(Interaction hitbox) {
        Float recorded = hitbox.getPersistentDataContainer().get(scale, PersistentDataType.FLOAT);
        // Zero, negative, NaN and infinite sizes all read as 1, matching set(), which stores a
        // size of 1 as absent.
        return recorded == null || recorded <= 0 || !Float.isFinite(recorded) ? 1.0f : recorded;
    }

    /** The model info of a placed piece. Null when unknown. */
    private ModelInfo pieceOf(Interaction hitbox) {
        return pieces == null ? null : pieces.infoOf(hitbox).orElse(null);
    }

    // ------------------------------------------------------------------ adjusting

    /** Moves the display by the given delta, from wherever it already is. */
    public Adjustment move(Interaction hitbox, double dx, double dy, double dz) {
        Adjustment now = of(hitbox);
        // The delta is added to the current offset and clamped in set(). Moving 0.75 by 0.5 lands
        // on 1.0, not 1.25.
        return set(hitbox, now.x() + dx, now.y() + dy, now.z() + dz, now.yaw(), now.size());
    }

    /** Turns the display by the given degrees. */
    public Adjustment turn(Interaction hitbox, float degrees) {
        Adjustment now = of(hitbox);
        return set(hitbox, now.x(), now.y(), now.z(), now.yaw() + degrees, now.size());
    }

    /** Sets the display's size. */
    public Adjustment size(Interaction hitbox, float size) {
        Adjustment now = of(hitbox);
        return set(hitbox, now.x(), now.y(), now.z(), now.yaw(), size);
    }

    /**
     * Moves the display horizontally so the model's footprint, turned and scaled as displayed,
     * is centred over the hitbox's block. Empty when the model's shape is unknown or empty.
     */
    public Optional<Adjustment> centre(Interaction hitbox) {
        ModelShape shape = shapeOf(hitbox);
        if (shape == null || shape.isEmpty()) {
            return Optional.empty();
        }
        double[] bounds = shape.bounds();
        // The midpoint of the footprint on x (indices 0 and 3) and z (indices 2 and 5). The
        // vertical extent is not used.
        double mx = (bounds[0] + bounds[3]) / 2, mz = (bounds[2] + bounds[5]) / 2;
        Adjustment now = of(hitbox);
        double scale = displayScale(hitbox, now.size());
        double yaw = Math.toRadians(now.yaw());
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // The footprint's middle rotated by the yaw and scaled, negated.
        double wx = -(mx * cos - mz * sin) * scale, wz = -(mx * sin + mz * cos) * scale;
        // The stored offset is this negated middle, so the footprint lands centred. With
        // mx=0.25, mz=0, yaw 0 and scale 1, x becomes -0.25. The y offset is kept, and set() still
        // caps the result at ±1.
        return Optional.of(set(hitbox, wx, now.y(), wz, now.yaw(), now.size()));
    }

    /** Puts it back where it was placed, undoing the recorded turn and size. */
    public Adjustment reset(Interaction hitbox) {
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        Adjustment now = of(hitbox);
        Float turnedBy = data.get(turned, PersistentDataType.FLOAT);
        Float placedAt = data.get(placedSize, PersistentDataType.FLOAT);
        // Subtracting the accumulated turn brings back the yaw the model had at placement, e.g. 45
        // now with 90 turned gives -45.
        float yaw = now.yaw() - (turnedBy == null ? 0f : turnedBy);
        float size = placedAt == null ? now.size() : placedAt;
        // set() runs first because it needs the current state to work out the turn and rescale.
        // Its writes to the offset, turned and placed-size keys are then cleared, so a reset
        // leaves none of them behind.
        Adjustment done = set(hitbox, 0, 0, 0, yaw, size);
        data.remove(offset);
        data.remove(turned);
        data.remove(placedSize);
        return done;
    }

    /**
     * Carries an existing offset and turn over onto another hitbox, so a moved prop keeps the
     * adjustment it already had.
     */
    void carry(Interaction into, double[] offset, float turnedBy) {
        // The turn is only recorded, never applied to the displays. It is written before set(),
        // which keeps the same yaw, so its turn of 0 leaves this value alone.
        if (turnedBy != 0) {
            into.getPersistentDataContainer().set(turned, PersistentDataType.FLOAT, turnedBy);
        }
        // With no offset there is nothing to move, and set() is not called at all.
        if (offset[0] == 0 && offset[1] == 0 && offset[2] == 0) {
            return;
        }
        Adjustment now = of(into);
        set(into, offset[0], offset[1], offset[2], now.yaw(), now.size());
    }

    // ------------------------------------------------------------------ applying

    /** The model's footprint, for centring. */
    private ModelShape shapeOf(Interaction hitbox) {
        if (shapes == null) {
            return null;
        }
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        String model = data.get(pieceModel, PersistentDataType.STRING);
        String id = model != null ? model : data.get(rigModel, PersistentDataType.STRING);
        // shapes may also return null for an unknown id, which centre() treats as no shape.
        return id == null ? null : shapes.apply(id);
    }

    /** The size the displays actually render at: the piece's own scale multiplied by the size. */
    private float displayScale(Interaction hitbox, float size) {
        ModelInfo piece = pieceOf(hitbox);
        // A rig has no piece info, so its display scale is the size alone. For a piece at scale
        // 0.5 with size 2, the displays render at 1.
        return piece == null ? size : piece.scale() * size;
    }

    /**
     * Records the new position, yaw and size, and applies them to the display entities there and
     * then.
     */
    private Adjustment set(Interaction hitbox, double x, double y, double z, float yaw, float size) {
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        // This must be read before any write below, since the turn, the first-resize record and
        // the rescale all compare against it.
        Adjustment before = of(hitbox);
        x = tidy(clampOffset(x));
        y = tidy(clampOffset(y));
        z = tidy(clampOffset(z));
        yaw = wrap(yaw);
        // The isFinite check is needed because Math.min and Math.max pass NaN through. 10 becomes
        // 8, 0.01 becomes 0.125, and NaN keeps the old size.
        size = Float.isFinite(size) ? Math.max(MIN_SIZE, Math.min(MAX_SIZE, size)) : before.size();
        // What this one call turns the model by, rather than where it now faces.
        float turn = wrap(yaw - before.yaw());
        // The first resize records the size it started from, so a reset can return to it.
        if (size != before.size() && !data.has(placedSize, PersistentDataType.FLOAT)) {
            data.set(placedSize, PersistentDataType.FLOAT, before.size());
            // A rig gets its item scale recorded once, from the size before its first resize.
            if (pieceOf(hitbox) == null && !data.has(itemScale, PersistentDataType.FLOAT)) {
                data.set(itemScale, PersistentDataType.FLOAT, before.size());
            }
        }

        // Zero is stored as absent.
        if (x == 0 && y == 0 && z == 0) {
            data.remove(this.offset);
        } else {
            // The "x,y,z" format is what offsetOf reads back, already clamped and on the 1/64
            // grid.
            data.set(this.offset, PersistentDataType.STRING, x + "," + y + "," + z);
        }
        // Accumulates the total turn; absent once the model faces as it did when placed.
        if (turn != 0) {
            Float recorded = data.get(turned, PersistentDataType.FLOAT);
            float total = wrap((recorded == null ? 0f : recorded) + turn);
            // A full circle cancels out. 90 plus 270 wraps to 0 and clears the key.
            if (total == 0) {
                data.remove(turned);
            } else {
                data.set(turned, PersistentDataType.FLOAT, total);
            }
        }
        // The yaw is always written, so after any adjustment yawOf reads it instead of the
        // displays.
        data.set(placedYaw, PersistentDataType.FLOAT, yaw);
        if (size == 1) {
            data.remove(scale);
        } else {
            data.set(scale, PersistentDataType.FLOAT, size);
        }

        apply(hitbox, before, x, y, z, turn, size);
        return new Adjustment(x, y, z, yaw, size);
    }

    /**
     * Moves and turns the display entities to the new adjustment, rescales them when the size
     * changed, and resizes the hitbox to match.
     */
    private void apply(Interaction hitbox, Adjustment before, double x, double y, double z, float yawDelta, float size) {
        ModelInfo piece = pieceOf(hitbox);
        float oldScale = displayScale(hitbox, before.size());
        float scale = displayScale(hitbox, size);
        // This compares rendered scales, so a size change on a piece with scale 0 would count as
        // no resize.
        boolean resized = oldScale != scale;
        Location anchor = hitbox.getLocation();
        // The offset is measured from the centre of the hitbox's block, not from the hitbox's
        // exact position.
        Location base = new Location(hitbox.getWorld(),
                anchor.getBlockX() + 0.5 + x, anchor.getBlockY() + 0.5 + y, anchor.getBlockZ() + 0.5 + z);

        for (Entity entity : displaysOf(hitbox)) {
            if (!(entity instanceof ItemDisplay display)) {
                continue;
            }
            PersistentDataContainer displayData = display.getPersistentDataContainer();
            Float partYawValue = displayData.get(partYaw, PersistentDataType.FLOAT);
            boolean isRigPart = partYawValue != null;
            Location target = base.clone();
            // Rig parts carry the turn in their stored part yaw; other displays turn the entity itself.
            if (isRigPart) {
                // A rig part keeps its entity yaw and carries the turn in its stored part yaw,
                // which the animator reads.
                displayData.set(partYaw, PersistentDataType.FLOAT, partYawValue + yawDelta);
                target.setYaw(display.getLocation().getYaw());
            } else {
                target.setYaw(display.getLocation().getYaw() + yawDelta);
                if (resized) {
                    // Only plain displays have their transformation rescaled here; rig parts get
                    // just the recorded scale.
                    display.setTransformation(rescaled(display.getTransformation(), oldScale, scale));
                }
            }
            if (resized) {
                if (scale == 1) {
                    displayData.remove(this.scale);
                } else {
                    displayData.set(this.scale, PersistentDataType.FLOAT, scale);
                }
                if (piece != null) {
                    // The display's culling box never drops below 1.
                    display.setDisplayWidth(Math.max(1.0f, piece.width() * scale));
                    display.setDisplayHeight(Math.max(1.0f, piece.height() * scale));
                }
            }
            moveDisplay(display, target, isRigPart);
        }

        if (resized) {
            // Without piece info the hitbox is a cube of the display scale.
            float width = piece == null ? scale : piece.width() * scale;
            float height = piece == null ? scale : piece.height() * scale;
            // A solid piece keeps a hitbox at least a block in size.
            if (piece != null && piece.solid()) {
                width = Math.max(width, 1.02f);
                height = Math.max(height, 1.01f);
            }
            hitbox.setInteractionWidth(width);
            hitbox.setInteractionHeight(height);
        }
    }

    /**
     * Rescales a transformation, keeping its vertical centring: the half-block lift for the old
     * scale is undone, the translation and scale are multiplied, and the lift for the new scale is
     * put back. The rotations are untouched.
     */
    private static Transformation rescaled(Transformation now, float oldScale, float scale) {
        Vector3f translation = new Vector3f(now.getTranslation());
        // This round-trips. From scale 1 to 2, y=0 becomes 0.5, and from 2 back to 1, 0.5 becomes
        // 0. oldScale must not be 0.
        translation.y -= 0.5f * (oldScale - 1);
        translation.mul(scale / oldScale);
        translation.y += 0.5f * (scale - 1);
        Vector3f model = new Vector3f(now.getScale()).mul(scale / oldScale);
        return new Transformation(translation, now.getLeftRotation(), model, now.getRightRotation());
    }

    /**
     * Moves a display, carrying whoever is riding it.
     *
     * <p>Riders are removed first and put back once the teleport completes, on the display's own
     * scheduler.
     */
    private void moveDisplay(ItemDisplay display, Location to, boolean replaceAnimation) {
        // The passengers are copied first, since removing them changes the entity's own list.
        List<Entity> riders = new ArrayList<>(display.getPassengers());
        for (Entity rider : riders) {
            // Teleporting an entity that has passengers can fail, so riders are detached before
            // the move.
            display.removePassenger(rider);
        }
        // whenComplete runs on success and on failure, so riders are always reattached.
        Tasks.teleport(display, to).whenComplete((moved, failure) ->
                Tasks.on(plugin, display, () -> {
                    for (Entity rider : riders) {
                        // A rider that died or unloaded during the teleport is dropped.
                        if (rider.isValid()) {
                            display.addPassenger(rider);
                        }
                    }
                    // Re-applies the current animation pose to a moved rig part.
                    if (replaceAnimation) {
                        animator.poseNow(display);
                    }
                }));
    }

    /** The displays a carrier owns, read from the first display key it has. */
    private List<Entity> displaysOf(Interaction hitbox) {
        PersistentDataContainer data = hitbox.getPersistentDataContainer();
        // Only the first key present is used; the lists under the three keys are never merged.
        String joined = data.get(displays, PersistentDataType.STRING);
        if (joined == null) {
            joined = data.get(pieceDisplay, PersistentDataType.STRING);
        }
        if (joined == null) {
            joined = data.get(legacyDisplay, PersistentDataType.STRING);
        }
        List<Entity> out = new ArrayList<>();
        if (joined == null || joined.isEmpty()) {
            return out;
        }
        for (String raw : joined.split(",")) {
            try {
                // Malformed, missing and invalid entries are skipped, so the list can be shorter
                // than the stored one.
                Entity found = Bukkit.getEntity(UUID.fromString(raw.trim()));
                if (found != null && found.isValid()) {
                    out.add(found);
                }
            } catch (IllegalArgumentException ignored) {
                // A malformed UUID entry is skipped.
            }
        }
        return out;
    }

    private static double clampOffset(double value) {
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
    }

    /** Rounded to a sixty-fourth of a block. */
    private static double tidy(double value) {
        // For example, 0.3 becomes round(19.2)/64 = 0.296875.
        return Math.round(value * 64.0) / 64.0;
    }

    private static float wrap(float degrees) {
        // Java's % keeps the sign, and the two steps bring the result into (-180, 180]: 190 gives
        // -170, -190 gives 170, and -180 gives 180.
        float wrapped = degrees % 360;
        if (wrapped > 180) {
            wrapped -= 360;
        }
        if (wrapped <= -180) {
            wrapped += 360;
        }
        return wrapped;
    }
}
