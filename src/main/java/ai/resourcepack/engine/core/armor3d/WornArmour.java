package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.core.cosmetic.Cosmetics;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shows what players wear in 3D: each part of their worn armour pieces and of their cosmetics
 * ({@link Cosmetics#setsOn}) is an item display kept at their feet, turned with them, every tick.
 * Wearers do not see their own unless they turned that on ({@link #toggleSelf}).
 */
public final class WornArmour {

    /** A model pixel in blocks: players are drawn at 15/16 of a block per 16 pixels. */
    private static final float PIXEL = 0.9375f / 16;
    /** Where the head nods, in model pixels. */
    private static final float[] NECK = {0, 24, 0};

    private final Plugin plugin;
    private final Armor3dCatalogue sets;
    private final Armor3dItems items;
    private final Cosmetics cosmetics;
    /** The players who see their own. */
    private final Set<UUID> self = ConcurrentHashMap.newKeySet();
    /** Each wearer's displays, and the models they show in the same order. */
    private final Map<UUID, Dressed> dressed = new ConcurrentHashMap<>();
    private Tasks.Handle task;

    private record Dressed(List<String> models, List<ItemDisplay> displays) {
    }

    public WornArmour(Plugin plugin, Armor3dCatalogue sets, Armor3dItems items, Cosmetics cosmetics) {
        this.plugin = plugin;
        this.sets = sets;
        this.items = items;
        this.cosmetics = cosmetics;
    }

    /** Starts following the players, every tick. */
    public void start() {
        task = Tasks.globalTimer(plugin, this::tick, 1L, 1L);
    }

    /** Stops, and takes every display away. */
    public void stop() {
        if (task != null) task.cancel();
        task = null;
        for (UUID id : List.copyOf(dressed.keySet())) undress(id);
    }

    /** Whether the player sees their own cosmetics and 3D armour. */
    public boolean showsSelf(Player player) {
        return self.contains(player.getUniqueId());
    }

    /** Turns seeing their own on or off; gives the new state. */
    public boolean toggleSelf(Player player) {
        UUID id = player.getUniqueId();
        boolean now = !self.remove(id) && self.add(id);
        Dressed on = dressed.get(id);
        if (on != null) {
            for (ItemDisplay display : on.displays()) {
                if (now) player.showEntity(plugin, display);
                else player.hideEntity(plugin, display);
            }
        }
        return now;
    }

    private void tick() {
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getUniqueId());
            Tasks.now(plugin, player, () -> dress(player));
        }
        for (UUID id : List.copyOf(dressed.keySet())) {
            if (!online.contains(id)) undress(id);
        }
    }

    /** Brings the player's displays in line with what they wear, and moves them along. */
    private void dress(Player player) {
        List<Armor3dSet.Part> parts = new ArrayList<>();
        List<String> models = new ArrayList<>();
        EntityEquipment equipment = player.getEquipment();
        for (Armor3dSet.Piece piece : Armor3dSet.Piece.values()) {
            // A marked item in a slot other than its own shows nothing.
            Armor3dSet set = equipment == null ? null : items.read(equipment.getItem(piece.slot()))
                    .filter(marked -> marked.piece() == piece)
                    .map(marked -> sets.find(marked.setId())).orElse(null);
            if (set != null) set.piece(piece).ifPresent(worn -> add(set, worn, parts, models));
        }
        for (Armor3dSet set : cosmetics.setsOn(player)) {
            for (Armor3dSet.Worn worn : set.pieces().values()) add(set, worn, parts, models);
        }
        UUID id = player.getUniqueId();
        Dressed was = dressed.get(id);
        // Anything put on or taken off spawns the whole outfit anew.
        if (was != null && (!was.models().equals(models)
                || was.displays().stream().anyMatch(d -> !d.isValid()))) {
            undress(id);
            was = null;
        }
        if (models.isEmpty()) return;
        Location at = player.getLocation();
        float pitch = at.getPitch();
        at.setPitch(0);
        if (was == null) {
            List<ItemDisplay> displays = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                ItemStack item = item(models.get(i));
                Transformation pose = pose(parts.get(i), pitch);
                ItemDisplay display = Spawning.spawn(at.getWorld(), at, ItemDisplay.class, d -> {
                    d.setItemStack(item);
                    d.setTransformation(pose);
                    d.setTeleportDuration(1);
                    d.setPersistent(false);
                });
                if (!showsSelf(player)) player.hideEntity(plugin, display);
                displays.add(display);
            }
            dressed.put(id, new Dressed(models, displays));
            return;
        }
        for (int i = 0; i < parts.size(); i++) {
            ItemDisplay display = was.displays().get(i);
            if (!display.getLocation().equals(at)) display.teleport(at);
            Transformation pose = pose(parts.get(i), pitch);
            if (!pose.equals(display.getTransformation())) display.setTransformation(pose);
        }
    }

    private static void add(Armor3dSet set, Armor3dSet.Worn worn, List<Armor3dSet.Part> parts, List<String> models) {
        for (Armor3dSet.Part part : worn.parts()) {
            parts.add(part);
            models.add(set.model(part.model()));
        }
    }

    private void undress(UUID id) {
        Dressed gone = dressed.remove(id);
        if (gone == null) return;
        for (ItemDisplay display : gone.displays()) Tasks.now(plugin, display, display::remove);
    }

    private static ItemStack item(String model) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        ArmourItemModels.name(meta, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Where a part sits on a display at the wearer's feet facing their way. Models face north
     * and an item display turns its model half round, so model x and z point the other way; a
     * head part also nods with the wearer's pitch about the neck.
     */
    private static Transformation pose(Armor3dSet.Part part, float pitch) {
        Vector3f at = local(part.pivot());
        Quaternionf turn = new Quaternionf();
        float[] r = part.rotation();
        if (r != null) {
            turn.rotateX((float) Math.toRadians(-r[0])).rotateY((float) Math.toRadians(r[1]))
                    .rotateZ((float) Math.toRadians(-r[2]));
        }
        if ("head".equals(part.bone())) {
            Quaternionf nod = new Quaternionf().rotationX((float) Math.toRadians(pitch));
            Vector3f neck = local(NECK);
            at.sub(neck).rotate(nod).add(neck);
            turn.premul(nod);
        }
        // The baker shrank the model by the part's scale to fit; growing it back undoes that.
        return new Transformation(at, turn, new Vector3f(PIXEL * 16 / part.scale()), new Quaternionf());
    }

    private static Vector3f local(float[] pixels) {
        return new Vector3f(-pixels[0] * PIXEL, pixels[1] * PIXEL, -pixels[2] * PIXEL);
    }
}
