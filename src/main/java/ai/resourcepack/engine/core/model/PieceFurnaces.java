/*
 * Runs furnace, smoker and blast-furnace style machines on the PieceMachines base, cooking the
 * input slot with the server's own cooking recipes. Each step burns fuel and advances cook
 * progress. afterStep then compares the new lit state with the one it last saw, so it must follow
 * step: on a change it saves the machine and tells the lit listeners, and while lit it plays
 * particles and sounds. The four counters persist through state and restore, and experience
 * persists through readExtra and writeExtra. Recipes per kind are cached for ten seconds, and each
 * machine first retries the last recipe it matched. Experience is paid out when a player takes
 * from the result slot, or when the machine is broken.
 */
package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.ModelInfo;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.event.PieceCookEvent;
import ai.resourcepack.engine.core.sound.SoundAt;
import ai.resourcepack.engine.core.vehicle.VehicleParticles;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class PieceFurnaces extends PieceMachines<ModelInfo.Furnace, PieceFurnaces.One> {

    /**
     * Slot indices of the three-slot furnace inventory, shared by hopper routing, insert and
     * extract rules, and the cooking step.
     */
    static final int INPUT = 0, FUEL = 1, RESULT = 2;
    /**
     * Age in milliseconds after which recipes() clears the cache for every kind at once.
     */
    private static final long RECIPES_FOR_MS = 10_000L;

    private final Items items;
    private final VehicleParticles particles;

    /**
     * Run from afterStep each time a machine turns on or goes out, never on every tick.
     */
    private final List<Consumer<Anchor>> litListeners = new ArrayList<>();

    /** Particle types that could not be shown, kept off even when a machine is woken with its spec again. */
    private final Set<String> badParticles = ConcurrentHashMap.newKeySet();

    /**
     * Cooking recipes per kind, filled lazily from the server's recipe iterator; all access goes
     * through a lock on this map.
     */
    private final Map<ModelInfo.Furnace.Kind, List<CookingRecipe<?>>> recipes = new EnumMap<>(ModelInfo.Furnace.Kind.class);

    private volatile long recipesReadAt;

    /**
     * Null until fullSmokingTimes first looks up its reference recipe; the answer is then reused.
     */
    private volatile Boolean fullSmokingTimes;
    private Sounds sounds;
    /**
     * Gives the facing angle in degrees used to rotate positioned particle offsets; defaults to 0
     * for every anchor.
     */
    private Function<Anchor, Float> yaws = anchor -> 0F;

    PieceFurnaces(Plugin plugin, Items items) {
        super(plugin, "furnace");
        this.items = items;
        this.particles = new VehicleParticles(plugin.getLogger());
    }

    /**
     * Adapts a lit listener to block anchors only; the boolean is lit() read at the moment of the
     * change, so true means the furnace has just lit.
     */
    public void onBlockLit(BiConsumer<Block, Boolean> listener) {
        onLit(anchor -> {
            if (anchor instanceof BlockAnchor) listener.accept(anchor.block(), lit(anchor));
        });
    }

    void onLit(Consumer<Anchor> listener) {
        litListeners.add(listener);
    }

    void sounds(Sounds sounds) {
        this.sounds = sounds;
    }

    void yaws(Function<Anchor, Float> yaws) {
        this.yaws = yaws;
    }

    /**
     * Prefers the live machine and otherwise reads the kept state array, whose first element is
     * the remaining burn counter as written by state().
     */
    boolean lit(Anchor anchor) {
        One one = liveAt(anchor);
        if (one != null) return one.lit > 0;
        int[] state = keptState(anchor);
        return state != null && state.length > 0 && state[0] > 0;
    }

    @Override
    protected int slotCount() {
        return 3;
    }

    @Override
    protected InventoryType screenType() {
        return InventoryType.FURNACE;
    }

    @Override
    protected One make(Anchor anchor, ContentId piece, ModelInfo.Furnace spec) {
        return new One(anchor, piece, spec);
    }

    @Override
    protected int[] state(One one) {
        // An all-zero machine stores no state at all; otherwise the order is burn left, burn
        // length, cook progress, cook total, which restore and working read by index.
        return one.lit == 0 && one.litDuration == 0 && one.cook == 0 && one.cookTotal == 0 ? null : new int[]{one.lit, one.litDuration, one.cook, one.cookTotal};
    }

    @Override
    protected void restore(One one, int[] state) {
        // Arrays shorter than four leave the counters at their defaults, and negative stored
        // values are clamped to 0.
        if (state.length < 4) return;
        one.lit = Math.max(0, state[0]);
        one.litDuration = Math.max(0, state[1]);
        one.cook = Math.max(0, state[2]);
        one.cookTotal = Math.max(0, state[3]);
    }

    @Override
    protected boolean working(int[] state, ItemStack[] slots) {
        // Judges a machine without a live instance: it is working if it is still burning or has
        // cook progress, or if both input and fuel are present, even when no recipe would match.
        if (state != null && state.length >= 3 && (state[0] > 0 || state[2] > 0)) return true;
        return present(slots[INPUT]) && present(slots[FUEL]);
    }

    @Override
    protected ContentId screenOf(ModelInfo.Furnace spec) {
        return spec.screen().orElse(null);
    }

    @Override
    protected void readExtra(One one, PersistentDataContainer data) {
        Float xp = data.get(xpKey(one.anchor), PersistentDataType.FLOAT);
        one.xp = xp == null ? 0F : xp;
        // Seeding lastInput from the loaded input keeps the first step from taking it as a new
        // item and wiping the restored cook progress.
        one.lastInput = copyOf(one.inventory.getItem(INPUT));
    }

    @Override
    protected void writeExtra(One one, PersistentDataContainer data) {
        // Only positive experience is stored, so a drained machine leaves no key behind.
        if (one.xp > 0F) data.set(xpKey(one.anchor), PersistentDataType.FLOAT, one.xp);
        else data.remove(xpKey(one.anchor));
    }

    private NamespacedKey xpKey(Anchor anchor) {
        return anchor.key(plugin, "furnace-xp");
    }

    @Override
    protected void broken(Anchor anchor, One one) {
        PersistentDataContainer data = anchor.data();
        Float kept = data.get(xpKey(anchor), PersistentDataType.FLOAT);
        // A live machine's in-memory experience takes priority over the stored value. The fraction
        // is dropped, so 2.7 gives a single orb worth 2.
        float xp = one != null ? one.xp : kept == null ? 0F : kept;
        data.remove(xpKey(anchor));
        orbs(anchor.centre(), (int) Math.floor(xp));
    }

    @Override
    protected int[] slotsFacing(PieceMachines.HopperSide side) {
        // Hoppers above feed the input, hoppers at the side feed the fuel, and any other side
        // pulls from the result slot first and then the fuel slot.
        return switch (side) {
            case ABOVE -> new int[]{INPUT};
            case SIDE -> new int[]{FUEL};
            default -> new int[]{RESULT, FUEL};
        };
    }

    @Override
    protected boolean canInsert(One one, int slot, ItemStack item) {
        // Read as INPUT, or FUEL holding an item that burns for this kind: the input slot takes
        // anything, while the fuel slot refuses items with no burn time.
        return slot == INPUT || slot == FUEL && burnTime(item, one.spec.kind()) > 0;
    }

    @Override
    protected boolean canExtract(One one, int slot, ItemStack item) {
        // Buckets may leave any slot, so the empty bucket left by lava fuel or the water bucket
        // made from a wet sponge can be pulled out of the fuel slot.
        return slot == RESULT || item.getType() == Material.BUCKET || item.getType() == Material.WATER_BUCKET;
    }

    @Override
    protected boolean idle(One one) {
        // Idle means not burning, no cook progress, and no fuel-plus-recipe combination that could
        // light it.
        return one.lit == 0 && one.cook == 0 && !canStart(one);
    }

    @Override
    protected void afterStep(One one) {
        boolean isLit = one.lit > 0;
        if (isLit != one.wasLit) {
            one.wasLit = isLit;
            one.dirty = true;
            save(one);
            for (Consumer<Anchor> listener : litListeners) listener.accept(one.anchor);
        }
        // Effects run on every call while lit, not only on the call where the machine turns on.
        if (isLit) effects(one);
    }

    private void effects(One one) {
        ModelInfo.Furnace.Effects effects = one.spec.effects();
        World world = one.at.getWorld();
        if (world == null) return;
        ModelInfo.Furnace.Particles spec = effects.particles();
        // The counter advances only while this particle type is enabled, so with every set to 4
        // particles appear on the 4th, 8th, 12th lit call.
        if (spec != null && !badParticles.contains(spec.type()) && ++one.sinceParticle >= spec.every()) {
            one.sinceParticle = 0;
            Particle particle = this.particles.resolve(spec.type());
            if (particle != null) try {
                world.spawnParticle(particle, particleAt(one, spec), spec.count(), spec.spread(), spec.spread(), spec.spread(), 0D);
            } catch (IllegalArgumentException wantsData) {
                one.spec = one.spec.withEffects(effects.withoutParticles());
                badParticles.add(spec.type());
                plugin.getLogger().warning("Particle " + spec.type() + " cannot be used on a furnace.");
            }
        }
        // Roughly a one-in-a-hundred chance per lit call; with no configured sound, the kind's
        // vanilla crackle is used.
        if (effects.soundOn() && ThreadLocalRandom.current().nextInt(100) == 0) {
            String sound = effects.sound().orElseGet(() -> defaultSound(one.spec.kind()));
            SoundAt.play(sounds, one.at, sound, SoundCategory.BLOCKS, 1F, 1F);
        }
    }

    private Location particleAt(One one, ModelInfo.Furnace.Particles spec) {
        // Offsets start half a block below the anchor point. Unpositioned particles sit 0.05 above
        // the hitbox's interaction height, or at 1.05 when there is no hitbox.
        Location base = one.at.clone().subtract(0D, 0.5D, 0D);
        if (!spec.positioned()) {
            double top = one.anchor.hitbox() == null ? 1.05D : one.anchor.hitbox().getInteractionHeight() + 0.05D;
            return base.add(0D, top, 0D);
        }
        double radians = Math.toRadians(yaws.apply(one.anchor));
        double sin = Math.sin(radians), cos = Math.cos(radians);
        // Rotates the right/forward offset by the yaw: at 90 degrees sin is 1 and cos is 0, so x
        // becomes -forward and z becomes right.
        return base.add(spec.right() * cos - spec.forward() * sin, spec.up(), spec.right() * sin + spec.forward() * cos);
    }

    private static String defaultSound(ModelInfo.Furnace.Kind kind) {
        return switch (kind) {
            case SMOKER -> "minecraft:block.smoker.smoke";
            case BLAST_FURNACE -> "minecraft:block.blastfurnace.fire_crackle";
            default -> "minecraft:block.furnace.fire_crackle";
        };
    }

    @Override
    protected boolean step(One one) {
        Inventory inventory = one.inventory;
        ItemStack input = inventory.getItem(INPUT);
        boolean changed = false;

        // Comparison uses isSimilar, so adding items to or removing items from the same input
        // stack keeps progress; a different item resets cook and recomputes its total.
        if (!same(input, one.lastInput)) {
            one.cook = 0;
            CookingRecipe<?> recipe = present(input) ? recipeFor(one, input) : null;
            one.cookTotal = recipe == null ? 0 : cookTicks(one, recipe);
            one.lastInput = copyOf(input);
            changed = true;
        }

        boolean wasLit = one.lit > 0;
        // The burn counter drops by one per step before deciding whether new fuel is needed.
        if (one.lit > 0) one.lit--;

        ItemStack fuel = inventory.getItem(FUEL);
        boolean hasFuel = present(fuel);
        boolean hasInput = present(input);

        if (one.lit > 0 || hasFuel && hasInput) {
            CookingRecipe<?> recipe = hasInput ? recipeFor(one, input) : null;
            // New fuel is used only once the old burn has ended and the recipe can actually
            // produce. A burn time of 0 leaves the machine unlit and consumes nothing.
            if (one.lit <= 0 && canBurn(recipe, inventory)) {
                int length = burnTime(fuel, one.spec.kind());
                one.lit = length;
                one.litDuration = length;
                if (length > 0) {
                    useFuel(inventory, fuel);
                    changed = true;
                }
            }
            if (one.lit > 0 && canBurn(recipe, inventory)) {
                // Covers an input that arrived without a matching recipe and later gained one, for
                // instance after the recipe cache refreshed.
                if (one.cookTotal <= 0) one.cookTotal = cookTicks(one, recipe);
                one.cook++;
                // With cookTotal 200, the result is made on the 200th burning step. The total is
                // then recomputed for whatever input remains.
                if (one.cook >= one.cookTotal) {
                    one.cook = 0;
                    burn(one, recipe);
                    ItemStack left = inventory.getItem(INPUT);
                    CookingRecipe<?> next = present(left) ? recipeFor(one, left) : null;
                    one.cookTotal = next == null ? 0 : cookTicks(one, next);
                    one.lastInput = copyOf(left);
                    changed = true;
                }
            } else {
                // Burning with nothing cookable, or with a full output, resets progress to 0.
                one.cook = 0;
            }
        } else if (one.lit <= 0 && one.cook > 0) {
            // Unlit and unfed, progress cools by two per step, clamped to the total and to 0: cook
            // 50 of 200 becomes 48.
            one.cook = Math.max(0, Math.min(one.cook - 2, one.cookTotal));
        }

        // Reports a change when slots were altered or the lit state flipped, even if the counters
        // moved in between.
        return changed || wasLit != one.lit > 0;
    }

    private boolean canStart(One one) {
        ItemStack input = one.inventory.getItem(INPUT);
        ItemStack fuel = one.inventory.getItem(FUEL);
        if (!present(input) || !present(fuel) || burnTime(fuel, one.spec.kind()) <= 0) return false;
        return canBurn(recipeFor(one, input), one.inventory);
    }

    private static boolean canBurn(CookingRecipe<?> recipe, Inventory inventory) {
        // The output must be empty, or the same item with room under both the inventory's and the
        // item's stack limit: 63 + 1 fits within 64, 64 + 1 does not.
        if (recipe == null || !present(inventory.getItem(INPUT))) return false;
        ItemStack result = recipe.getResult();
        if (!present(result)) return false;
        ItemStack out = inventory.getItem(RESULT);
        if (!present(out)) return true;
        if (!out.isSimilar(result)) return false;
        int room = Math.min(inventory.getMaxStackSize(), out.getMaxStackSize());
        return out.getAmount() + result.getAmount() <= room;
    }

    private void burn(One one, CookingRecipe<?> recipe) {
        Inventory inventory = one.inventory;
        ItemStack input = inventory.getItem(INPUT);

        ItemStack single = input.clone();
        single.setAmount(1);
        // Listeners see a one-item copy of the input and a copy of the recipe result. If they
        // cancel, nothing is consumed and no experience is added, though the caller still resets
        // cook to 0.
        PieceCookEvent event = new PieceCookEvent(one.piece, one.at, one.anchor.hitbox(), single, recipe.getResult().clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        ItemStack result = event.result();

        ItemStack out = inventory.getItem(RESULT);
        if (!present(out)) {
            inventory.setItem(RESULT, result);
        } else if (out.isSimilar(result) && out.getAmount() + result.getAmount() <= Math.min(inventory.getMaxStackSize(), out.getMaxStackSize())) {
            out.setAmount(out.getAmount() + result.getAmount());
            inventory.setItem(RESULT, out);
        } else if (one.at.getWorld() != null) {
            one.at.getWorld().dropItemNaturally(one.at, result);
        }

        // Cooking a wet sponge fills a lone empty bucket in the fuel slot, as in vanilla.
        if (input.getType() == Material.WET_SPONGE) {
            ItemStack fuel = inventory.getItem(FUEL);
            if (fuel != null && fuel.getType() == Material.BUCKET && fuel.getAmount() == 1)
                inventory.setItem(FUEL, new ItemStack(Material.WATER_BUCKET));
        }
        input.setAmount(input.getAmount() - 1);
        inventory.setItem(INPUT, input.getAmount() > 0 ? input : null);

        // Experience accumulates fractionally and is rounded only when paid out.
        one.xp += recipe.getExperience();
    }

    private static void useFuel(Inventory inventory, ItemStack fuel) {
        Material remainder = fuel.getType().getCraftingRemainingItem();
        // The last fuel item with a crafting remainder is swapped for that remainder (a lava
        // bucket leaves a bucket); otherwise one item is removed, and an empty slot is cleared.
        if (fuel.getAmount() == 1 && remainder != null && !remainder.isAir()) {
            inventory.setItem(FUEL, new ItemStack(remainder));
        } else {
            fuel.setAmount(fuel.getAmount() - 1);
            inventory.setItem(FUEL, fuel.getAmount() > 0 ? fuel : null);
        }
    }

    @Override
    protected void show(HumanEntity viewer, One one) {
        // Pushes the four counters into the open furnace screen so its flame and arrow animate.
        viewer.setWindowProperty(InventoryView.Property.BURN_TIME, one.lit);
        viewer.setWindowProperty(InventoryView.Property.TICKS_FOR_CURRENT_FUEL, one.litDuration);
        viewer.setWindowProperty(InventoryView.Property.COOK_TIME, one.cook);
        viewer.setWindowProperty(InventoryView.Property.TICKS_FOR_CURRENT_SMELTING, one.cookTotal);
    }

    private CookingRecipe<?> recipeFor(One one, ItemStack input) {
        // Retrying the last matched recipe skips the scan of the full recipe list when the same
        // input keeps cooking.
        if (one.lastRecipe != null && accepts(one, one.lastRecipe, input)) return one.lastRecipe;
        for (CookingRecipe<?> recipe : recipes(one.spec.kind())) {
            if (accepts(one, recipe, input)) {
                one.lastRecipe = recipe;
                return recipe;
            }
        }
        return null;
    }

    private int cookTicks(One one, CookingRecipe<?> recipe) {
        int ticks = recipe.getCookingTime();
        // When the server's smoking times are full length, non-furnace kinds halve them, rounding
        // up. The time is then divided by speed and rounded up, with a minimum of 1: 200 becomes
        // 100, and at speed 1.5 that gives 67 ticks.
        if (one.spec.kind() != ModelInfo.Furnace.Kind.FURNACE && fullSmokingTimes()) ticks = (ticks + 1) / 2;
        return Math.max(1, (int) Math.ceil(ticks / one.spec.speed()));
    }

    // Checks once whether the server's smoking recipes carry full furnace times; if so, non-furnace kinds halve them.
    private boolean fullSmokingTimes() {
        Boolean known = fullSmokingTimes;
        if (known == null) {
            Recipe reference = Bukkit.getRecipe(NamespacedKey.minecraft("cooked_beef_from_smoking"));
            // A missing reference recipe counts as false, leaving times unhalved.
            known = reference instanceof CookingRecipe<?> c && c.getCookingTime() >= 200;
            fullSmokingTimes = known;
        }
        return known;
    }

    private boolean accepts(One one, CookingRecipe<?> recipe, ItemStack input) {
        // Items that carry a custom id match a minecraft-namespace recipe only if that recipe's
        // result has the same custom id; non-vanilla recipes accept them freely.
        if (!recipe.getInputChoice().test(input) || !allowed(one.spec, recipe)) return false;
        Optional<ContentId> custom = items.idOf(input);
        if (custom.isEmpty() || !isVanilla(recipe)) return true;
        return custom.equals(items.idOf(recipe.getResult()));
    }

    private boolean allowed(ModelInfo.Furnace spec, Recipe recipe) {
        // An empty list allows every recipe. Once a list is set, unkeyed recipes are refused, and
        // an entry matches either the full key or its engine form, so id "a:b/c" also matches
        // "<plugin>:a_b_c".
        if (spec.recipes().isEmpty()) return true;
        if (!(recipe instanceof Keyed keyed)) return false;
        NamespacedKey key = keyed.getKey();
        String written = key.toString();
        for (String id : spec.recipes()) if (id.equals(written) || engineKey(id).equals(written)) return true;
        return false;
    }

    private String engineKey(String id) {
        return plugin.getName().toLowerCase(Locale.ROOT) + ":" + id.replace(':', '_').replace('/', '_').toLowerCase(Locale.ROOT);
    }

    private static boolean isVanilla(Recipe recipe) {
        return recipe instanceof Keyed keyed && "minecraft".equals(keyed.getKey().getNamespace());
    }

    private List<CookingRecipe<?>> recipes(ModelInfo.Furnace.Kind kind) {
        long now = System.currentTimeMillis();
        synchronized (recipes) {
            // Expiry clears every kind together, so the first lookup after ten seconds rescans the
            // server for that kind only.
            if (now - recipesReadAt > RECIPES_FOR_MS) {
                recipes.clear();
                recipesReadAt = now;
            }
            List<CookingRecipe<?>> known = recipes.get(kind);
            if (known != null) return known;
            List<CookingRecipe<?>> found = new ArrayList<>();
            Iterator<Recipe> all = Bukkit.recipeIterator();
            while (all.hasNext()) {
                Recipe recipe = all.next();
                // Any kind other than FURNACE and SMOKER collects blasting recipes.
                if (kind == ModelInfo.Furnace.Kind.FURNACE ? recipe instanceof FurnaceRecipe
                        : kind == ModelInfo.Furnace.Kind.SMOKER ? recipe instanceof SmokingRecipe
                        : recipe instanceof BlastingRecipe) found.add((CookingRecipe<?>) recipe);
            }
            recipes.put(kind, found);
            return found;
        }
    }

    /**
     * Non-furnace kinds burn fuel for half as long: coal gives 1600 ticks in a furnace and 800 in
     * a smoker.
     */
    static int burnTime(ItemStack fuel, ModelInfo.Furnace.Kind kind) {
        if (!present(fuel) || !fuel.getType().isFuel()) return 0;
        int ticks = burnTime(fuel.getType().name());
        return kind == ModelInfo.Furnace.Kind.FURNACE ? ticks : ticks / 2;
    }

    /**
     * Looks up burn ticks by material name. Suffix checks run in order, so hanging signs are
     * caught before plain signs and wool slabs before other slabs; any unmatched name gets 300.
     */
    static int burnTime(String material) {
        return switch (material) {
            case "LAVA_BUCKET" -> 20000;
            case "COAL_BLOCK" -> 16000;
            case "DRIED_KELP_BLOCK" -> 4001;
            case "BLAZE_ROD" -> 2400;
            case "COAL", "CHARCOAL" -> 1600;
            case "BOW", "CROSSBOW", "FISHING_ROD", "LADDER" -> 300;
            case "STICK", "BOWL", "AZALEA", "FLOWERING_AZALEA", "MANGROVE_PROPAGULE", "DEAD_BUSH" -> 100;
            case "BAMBOO", "SCAFFOLDING" -> 50;
            default -> {
                if (material.endsWith("_BOAT") || material.endsWith("_RAFT")) yield 1200;
                if (material.endsWith("_HANGING_SIGN")) yield 800;
                if (material.startsWith("WOODEN_") || material.endsWith("_DOOR") || material.endsWith("_SIGN")) yield 200;
                if (material.endsWith("_WOOL_SLAB")) yield 50;
                if (material.endsWith("_SLAB")) yield 150;
                if (material.endsWith("_SAPLING") || material.endsWith("_WOOL") || material.endsWith("_BUTTON")) yield 100;
                if (material.endsWith("_CARPET")) yield 67;
                yield 300;
            }
        };
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        // Reacts only to a player clicking the raw result slot of a furnace machine's inventory.
        if (!(holder instanceof One one) || event.getRawSlot() != RESULT || !(event.getWhoClicked() instanceof Player player)) return;
        ItemStack before = one.inventory.getItem(RESULT);
        int had = before == null ? 0 : before.getAmount();
        // The slot is rechecked one tick later, after the click has been applied, and experience
        // is paid only if the result stack shrank.
        Tasks.onLater(plugin, player, () -> {
            ItemStack after = one.inventory.getItem(RESULT);
            int has = after == null ? 0 : after.getAmount();
            if (has >= had) return;
            award(one, player.getLocation());
        }, 1L);
    }

    private void award(One one, Location at) {
        int whole = (int) Math.floor(one.xp);
        float part = one.xp - whole;
        // The fraction is a chance at one extra point: 2.3 pays 2, or 3 with 30% probability. The
        // balance is then cleared and the machine marked for saving.
        if (part > 0F && ThreadLocalRandom.current().nextFloat() < part) whole++;
        one.xp = 0F;
        one.dirty = true;
        orbs(at, whole);
    }

    private static void orbs(Location at, int amount) {
        if (amount <= 0 || at.getWorld() == null) return;
        // All experience goes into a single orb rather than several.
        at.getWorld().spawn(at, ExperienceOrb.class).setExperience(amount);
    }

    private static boolean same(ItemStack a, ItemStack b) {
        if (present(a) && present(b)) return a.isSimilar(b);
        // Two empty stacks count as the same; isSimilar ignores amounts.
        return present(a) == present(b);
    }

    private static ItemStack copyOf(ItemStack stack) {
        return present(stack) ? stack.clone() : null;
    }

    static final class One extends Live<ModelInfo.Furnace> {

        /**
         * Remaining burn ticks; above 0 means lit.
         */
        int lit;
        /**
         * Full burn length of the current fuel, used by the screen's flame gauge.
         */
        int litDuration;
        /**
         * Cook progress in steps toward cookTotal.
         */
        int cook;
        int cookTotal;
        float xp;
        /**
         * Copy of the input when progress was last reset, compared by step to detect a new item.
         */
        ItemStack lastInput;
        CookingRecipe<?> lastRecipe;
        /**
         * Lit state last seen by afterStep, so its listeners fire only on changes.
         */
        boolean wasLit;
        int sinceParticle;

        One(Anchor anchor, ContentId piece, ModelInfo.Furnace spec) {
            super(anchor, piece, spec);
        }
    }
}
