package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.animation.RigMath;
import ai.resourcepack.engine.core.item.ModelSources;
import ai.resourcepack.engine.core.pack.PackContributor;
import ai.resourcepack.engine.core.pack.PackFiles;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/**
 * Dresses mob bodies in their models' rigs: one item display per bone that has cubes, riding the
 * invisible body and posed every {@link #PERIOD} ticks for the clip it plays. The rig of an item is
 * the Blockbench source of the model it names ({@code model: knight} finds {@code knight.bbmodel}
 * where {@link ModelSources} looks); the models of its bones go into the pack as item models
 * {@code <namespace>:rig/<item>/<bone>}. An item without such a source is worn whole, as one
 * display that plays no clips. Each part carries the body it rides ({@code rig-bound}), the rig
 * ({@code model-id}) and its scale ({@code rig-scale}).
 */
public final class BoundModels implements PackContributor {

    /** Ticks between two poses. */
    static final int PERIOD = 2;
    /** The one bone of a model worn whole: its centre half a block above the feet. */
    private static final Rig.Bone WHOLE = new Rig.Bone("whole", null, new float[] {0, 8, 0}, new float[3], List.of());

    private final NamespacedKey boundKey;
    private final NamespacedKey modelKey;
    private final NamespacedKey scaleKey;
    /** The rigs of the last load, by item id; replaced whole. */
    private volatile Map<String, Loaded> rigs = Map.of();
    /** Bodies with their parts, and released parts finishing a clip, by the body's id. */
    private final Map<UUID, Worn> worn = new ConcurrentHashMap<>();
    private final Regions.Fanout<Worn> passes;
    /** The clock of every clip, in periods. */
    private volatile long periods;

    /** Told which bodies wear which rig and what it plays, as the Bedrock side draws them. */
    public interface Watcher {
        void worn(Entity body, String rigId, float scale);

        void unworn(Entity body);

        /** A clip starts, or the rest pose for null; {@code ends} when the clip does not loop. */
        void animation(Entity body, String clip, boolean ends);
    }

    private volatile Watcher watcher;

    /** A rig, the item it belongs to, and the zip path of its source when the pack would hold it. */
    private record Loaded(ContentId item, Rig rig, String source) {
    }

    /** A body's parts, each drawing one bone, and what they play. */
    private static final class Worn {
        final LivingEntity body;
        final Rig rig;
        final double scale;
        final double turn;
        final String headBone;
        final List<ItemDisplay> parts = new ArrayList<>();
        final List<Rig.Bone> bones = new ArrayList<>();
        /** Set once the parts left the body; they keep the last place and facing it gave them. */
        volatile boolean released;
        float yaw;
        float pitch;
        double seat;
        volatile Rig.Clip clip;
        volatile long started;

        Worn(LivingEntity body, Rig rig, double scale, double turn, String headBone) {
            this.body = body;
            this.rig = rig;
            this.scale = scale;
            this.turn = turn;
            this.headBone = headBone == null ? null : Rig.boneName(headBone);
        }
    }

    public BoundModels(Plugin plugin) {
        this.boundKey = new NamespacedKey(plugin, "rig-bound");
        this.modelKey = new NamespacedKey(plugin, "model-id");
        this.scaleKey = new NamespacedKey(plugin, "rig-scale");
        this.passes = new Regions.Fanout<>(plugin);
        Tasks.globalTimer(plugin, this::tick, PERIOD, PERIOD);
    }

    /** Tells {@code watcher} of every body dressed, undressed and animated from now on. */
    public void watch(Watcher watcher) {
        this.watcher = watcher;
    }

    /** The rigs of the last load, by item id. */
    public Map<String, Rig> rigs() {
        Map<String, Rig> out = new HashMap<>();
        rigs.forEach((id, loaded) -> out.put(id, loaded.rig()));
        return out;
    }

    /** Reads the rig of every item whose model has a Blockbench source; a source it cannot read is reported. */
    public List<Diagnostic> replace(LoadReport report, PackFiles files) {
        Map<String, Loaded> read = new HashMap<>();
        List<Diagnostic> problems = new ArrayList<>();
        for (ContentDefinition definition : report.definitions(ContentKind.ITEM)) {
            ContentId id = definition.id();
            Optional<ModelSources.Found> found = definition.body().string("model").flatMap(model ->
                    ModelSources.find(id.namespace(), model, ".bbmodel", path -> files.read(id.namespace(), path)));
            if (found.isEmpty()) continue;
            try {
                read.put(id.toString(), new Loaded(id, Rig.read(found.get().bytes()),
                        found.get().consumable() ? "assets/" + id.namespace() + "/" + found.get().path() : null));
            } catch (RuntimeException unreadable) {
                problems.add(Diagnostic.warning(definition.origin(), id.path(), "model: " + found.get().path()
                        + " is not a Blockbench project it could read, so the item has no rig. " + unreadable.getMessage()));
            }
        }
        rigs = Map.copyOf(read);
        return problems;
    }

    /** Each rig's textures, and a model and an item model for each bone with cubes; the source stays out. */
    @Override
    public void contribute(Bundle bundle, LoadReport report, Contribution out) {
        for (Loaded loaded : rigs.values()) {
            String namespace = loaded.item().namespace();
            String path = "rig/" + loaded.item().path();
            Rig rig = loaded.rig();
            if (loaded.source() != null) out.drop(loaded.source());
            for (int i = 0; i < rig.textures().size(); i++) {
                if (rig.textures().get(i) != null) out.add("assets/" + namespace + "/textures/" + path + "/" + i + ".png", rig.textures().get(i));
            }
            for (Rig.Bone bone : rig.bones()) {
                if (bone.cubes().isEmpty()) continue;
                String model = Rig.model(bone.cubes(), bone.pivot(), rig.uvWidth(), rig.uvHeight(),
                        i -> i < rig.textures().size() && rig.textures().get(i) != null ? namespace + ":" + path + "/" + i : null);
                out.add("assets/" + namespace + "/models/" + path + "/" + bone.name() + ".json", model.getBytes(StandardCharsets.UTF_8));
                out.add("assets/" + namespace + "/items/" + path + "/" + bone.name() + ".json", ("{\"model\":{\"type\":"
                        + "\"minecraft:model\",\"model\":\"" + namespace + ":" + path + "/" + bone.name() + "\"}}")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Binds the rig to the body, in place of any it wore: a part for each bone, made by
     * {@code partItem} from the part's item model id, or {@code whole} when the item has no rig.
     * The body turns invisible. False without a whole item.
     */
    public boolean dress(LivingEntity body, String rigId, ItemStack whole, Function<String, ItemStack> partItem,
                         double scale, double turn, String headBone) {
        if (body == null || whole == null) return false;
        Worn was = worn.remove(body.getUniqueId());
        if (was != null) discard(was.parts);
        Watcher told = watcher;
        if (was != null && told != null) told.unworn(body);
        Loaded loaded = rigId == null ? null : rigs.get(rigId);
        Worn dressed = new Worn(body, loaded == null ? null : loaded.rig(), scale, turn, headBone);
        Location at = body.getLocation();
        at.setYaw(0);
        at.setPitch(0);
        for (Rig.Bone bone : loaded == null ? List.of(WHOLE) : loaded.rig().bones()) {
            if (loaded != null && bone.cubes().isEmpty()) continue;
            ItemStack item = loaded == null ? whole.clone()
                    : partItem.apply(loaded.item().namespace() + ":rig/" + loaded.item().path() + "/" + bone.name());
            ItemDisplay part = Spawning.spawn(body.getWorld(), at, ItemDisplay.class, d -> {
                d.setItemStack(item);
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                d.getPersistentDataContainer().set(boundKey, PersistentDataType.STRING, body.getUniqueId().toString());
                if (rigId != null) d.getPersistentDataContainer().set(modelKey, PersistentDataType.STRING, rigId);
                d.getPersistentDataContainer().set(scaleKey, PersistentDataType.FLOAT, (float) scale);
            });
            body.addPassenger(part);
            dressed.parts.add(part);
            dressed.bones.add(bone);
        }
        body.setInvisible(true);
        worn.put(body.getUniqueId(), dressed);
        pose(dressed, 0);
        if (told != null) told.worn(body, rigId, (float) scale);
        return true;
    }

    /** The body's bound parts. */
    public List<ItemDisplay> parts(Entity body) {
        Worn w = body == null ? null : worn.get(body.getUniqueId());
        return w == null || w.released ? List.of() : Collections.unmodifiableList(w.parts);
    }

    /** Unbinds the body's parts and hands them back, still in the world and still playing their clip. */
    public List<ItemDisplay> release(LivingEntity body) {
        Worn w = body == null ? null : worn.get(body.getUniqueId());
        if (w == null || w.released) return List.of();
        w.released = true;
        for (ItemDisplay part : w.parts) body.removePassenger(part);
        return List.copyOf(w.parts);
    }

    /** Removes released parts from the world. */
    public void discard(List<ItemDisplay> parts) {
        for (ItemDisplay part : parts) part.remove();
        worn.values().removeIf(w -> w.parts.stream().anyMatch(parts::contains));
    }

    /** Plays a clip of the body's rig, from its start when asked or when another clip played; false when it has no such clip. */
    public boolean play(Entity body, String clip, boolean restart) {
        Worn w = body == null ? null : worn.get(body.getUniqueId());
        Rig.Clip found = w == null || w.rig == null ? null : w.rig.clip(clip);
        if (found == null) return false;
        if (restart || w.clip != found) {
            w.started = periods;
            w.clip = found;
            Watcher told = watcher;
            if (told != null) told.animation(body, clip, !found.loop());
        }
        return true;
    }

    /** Stops the body's rig in its rest pose. */
    public void stop(Entity body) {
        Worn w = body == null ? null : worn.get(body.getUniqueId());
        Watcher told = watcher;
        if (w != null && w.clip != null && told != null) told.animation(body, null, false);
        if (w != null) w.clip = null;
    }

    /** A clip's length in seconds; below 0 when the body's rig has no such clip. */
    public double animationSeconds(Entity body, String clip) {
        Worn w = body == null ? null : worn.get(body.getUniqueId());
        Rig.Clip found = w == null || w.rig == null ? null : w.rig.clip(clip);
        return found == null ? -1 : found.length();
    }

    /** The height of the rig's name bone ({@code nametag}, or one named {@code tag_...}) above the feet at scale 1; NaN when it has none. */
    public double nameBone(String rig) {
        Loaded loaded = rig == null ? null : rigs.get(rig);
        if (loaded == null) return Double.NaN;
        for (Rig.Bone bone : loaded.rig().bones()) {
            if (bone.name().equals("nametag") || bone.name().startsWith("tag_")) return bone.pivot()[1] / 16.0;
        }
        return Double.NaN;
    }

    /** Whether the display is a bound rig part. */
    public boolean rigPart(ItemDisplay part) {
        return part != null && part.getPersistentDataContainer().has(boundKey, PersistentDataType.STRING);
    }

    /** The body's parts that draw the bone. */
    public List<ItemDisplay> boneParts(Entity body, String bone) {
        Worn w = body == null || bone == null ? null : worn.get(body.getUniqueId());
        List<ItemDisplay> out = new ArrayList<>();
        for (int i = 0; w != null && i < w.parts.size(); i++) {
            if (w.bones.get(i).name().equals(Rig.boneName(bone))) out.add(w.parts.get(i));
        }
        return out;
    }

    /** Poses every worn rig on the region of its body, or of its first part once released. */
    private void tick() {
        periods++;
        for (Map.Entry<UUID, Worn> entry : worn.entrySet()) {
            Worn w = entry.getValue();
            Entity anchor = w.released ? w.parts.stream().filter(Entity::isValid).findFirst().orElse(null)
                    : w.body.isValid() ? w.body : null;
            // A body that left the world takes its parts along; the record alone is forgotten.
            if (anchor == null) {
                worn.remove(entry.getKey(), w);
                Watcher told = watcher;
                if (told != null) told.unworn(w.body);
            } else {
                passes.on(w, anchor, bound -> pose(bound, DisplayLatency.glideTicks(PERIOD)));
            }
        }
    }

    /**
     * Writes each part's transformation: the rig at its clip's moment, turned to the body's facing and
     * the model's turn, scaled, and lowered from the seat the parts ride at to the feet.
     */
    private void pose(Worn w, int interpolation) {
        if (!w.released) {
            Location at = w.body.getLocation();
            w.yaw = at.getYaw();
            w.pitch = at.getPitch();
            w.seat = w.body.getHeight();
        }
        Rig.Clip clip = w.clip;
        double t = clip == null ? 0 : (periods - w.started) * PERIOD / 20.0;
        // A looping clip wraps; any other holds its last moment.
        if (clip != null) t = clip.loop() && clip.length() > 0 ? t % clip.length() : Math.min(t, clip.length());
        Map<String, Matrix4f> composed = new HashMap<>();
        for (Rig.Bone bone : w.rig == null ? List.<Rig.Bone>of() : w.rig.bones()) {
            float[] step = RigMath.sampleStep(clip == null ? null : clip.bones().get(bone.name()), t, 1);
            for (int i = 0; i < 3; i++) step[i] += bone.rotation()[i];
            Matrix4f parent = bone.parent() == null ? null : composed.get(bone.parent());
            Matrix4f m = RigMath.composeStep(parent == null ? new Matrix4f() : new Matrix4f(parent), bone.pivot(), step);
            if (bone.name().equals(w.headBone)) {
                RigMath.composeStep(m, bone.pivot(), new float[] {-w.pitch, 0, 0, 0, 0, 0, 1, 1, 1});
            }
            composed.put(bone.name(), m);
        }
        Matrix4f frame = new Matrix4f().translate(0, (float) -w.seat, 0)
                .rotateY((float) Math.toRadians(-w.yaw - w.turn)).scale((float) w.scale);
        for (int i = 0; i < w.parts.size(); i++) {
            ItemDisplay part = w.parts.get(i);
            Rig.Bone bone = w.bones.get(i);
            if (!part.isValid()) continue;
            // Each part's model has its bone's pivot at its centre.
            Matrix4f rig = new Matrix4f(composed.getOrDefault(bone.name(), new Matrix4f()))
                    .translate(bone.pivot()[0] / 16f, bone.pivot()[1] / 16f, bone.pivot()[2] / 16f);
            Transformation next = RigMath.toTransformation(new Matrix4f(frame).mul(RigMath.toItemDisplaySpace(rig)));
            // An unchanged transformation is not written again, which would restart its interpolation.
            if (next.equals(part.getTransformation())) continue;
            part.setInterpolationDelay(0);
            part.setInterpolationDuration(interpolation);
            part.setTransformation(next);
        }
    }
}
