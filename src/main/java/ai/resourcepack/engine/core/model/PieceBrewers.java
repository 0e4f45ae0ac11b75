package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.event.PieceBrewEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * Makes a placed brewer actually brew: the brew is driven here on the piece's own brewing inventory rather than by a
 * real brewing stand in the world.
 *
 * <p>Costs mirror the vanilla brewing stand (one blaze powder gives 20 brews, each brew takes 400 ticks), while the
 * recipes come from {@link BrewingRules}.
 *
 * <p>A piece brews only if the server exposes the brewing recipes; otherwise {@link #available()} is false and the
 * brewer refuses to open.
 */
public final class PieceBrewers extends PieceMachines<ContentId, PieceBrewers.One> {

    // The vanilla layout: the three potions in slots 0-2, the reagent in 3, and fuel in 4.
    private static final int BOTTLES = 3, REAGENT = 3, FUEL = 4;
    /** 400 ticks matches a vanilla brewing stand, so the brewed potions read true to vanilla timing. */
    private static final int BREW_TICKS = 400, POWDER_BREWS = 20;

    /** Lazily probed once; stays null on a server where the brewing recipes cannot be reached, in which case the
     *  brewer does not function (see {@link #available()}). */
    private BrewingRules rules;
    private boolean rulesLooked;

    PieceBrewers(Plugin plugin) {
        super(plugin, "brewer");
    }

    /** Whether this server can run the real brewing recipes, i.e. whether a brewer here brews at all. */
    boolean available() { return rules() != null; }

    private synchronized BrewingRules rules() {
        // The probe runs once even when it finds nothing, so a server without reachable recipes is
        // not probed again on every call; synchronized keeps two threads from probing at once.
        if (!rulesLooked) { rulesLooked = true; rules = BrewingRules.find(); }
        return rules;
    }

    /** Open only where the brew runs here; off a supported server a brewer may not be used at all. */
    @Override boolean open(Player player, Anchor anchor, ContentId spec, ContentId piece, String displayName) {
        if (rules() == null) {
            player.sendMessage(ChatColor.RED + "This server cannot run a brewing stand here.");
            return false;
        }
        return super.open(player, anchor, spec, piece, displayName);
    }

    /** Adopt only where the brew runs here. */
    @Override void adopt(Anchor anchor, ContentId spec, ContentId piece, String displayName) {
        if (rules() != null) super.adopt(anchor, spec, piece, displayName);
    }

    /** A brewing stand needs slots 0-4. */
    @Override protected int slotCount() { return PieceBrewers.FUEL + 1; }

    @Override protected InventoryType screenType() { return InventoryType.BREWING; }

    @Override protected One make(Anchor anchor, ContentId piece, ContentId spec) { return new One(anchor, piece, spec); }

    /** {brew, fuel} survive a save so a half-brewed batch resumes; an idle stand persists nothing. */
    @Override protected int[] state(One m) { return m.brew == 0 && m.fuel == 0 ? null : new int[] {m.brew, m.fuel}; }

    @Override protected void restore(One m, int[] state) {
        // Negative saved values are clamped to zero, and arrays shorter than two entries are
        // ignored, leaving the stand idle.
        if (state.length >= 2) { m.brew = Math.max(0, state[0]); m.fuel = Math.max(0, state[1]); }
    }

    @Override protected boolean working(int[] state, ItemStack[] contents) {
        return state != null && state.length >= 1 && state[0] > 0;   // mid-brew
    }

    /** The screen is the spec itself. */
    @Override protected ContentId screenOf(ContentId spec) { return spec; }

    /** Recover which reagent the batch is brewing from the reagent slot. */
    @Override protected void readExtra(One m, PersistentDataContainer d) {
        ItemStack reagent = m.inventory.getItem(REAGENT);
        // An empty slot records null, which the mid-brew check treats as a reagent mismatch.
        m.reagent = present(reagent) ? reagent.getType() : null;
    }

    @Override protected boolean idle(One m) {
        return m.brew == 0 && !canContinue(m);   // not mid-brew and no recipe to start
    }

    // Above reaches the reagent, the sides the bottles and fuel, anything else the bottles and reagent.
    @Override protected int[] slotsFacing(HopperSide side) {
        switch (side) {
            case ABOVE:
                return new int[] {REAGENT};
            case SIDE:
                return new int[] {0, 1, 2, FUEL};
            default:
                return new int[] {0, 1, 2, REAGENT};
        }
    }

    @Override protected boolean canInsert(One m, int slot, ItemStack item) {
        // Any item may enter the reagent slot; whether it brews is decided later by canBrew.
        if (slot == REAGENT) return true;
        if (slot == FUEL) return item.getType() == Material.BLAZE_POWDER;
        Material type = item.getType();
        // A bottle slot accepts a potion only while it is empty, so each slot holds at most one.
        return (type == Material.POTION || type == Material.SPLASH_POTION || type == Material.LINGERING_POTION
                || type == Material.GLASS_BOTTLE) && !present(m.inventory.getItem(slot));
    }

    @Override protected boolean canExtract(One m, int slot, ItemStack item) {
        // From the reagent slot only glass bottles may be pulled, such as a remainder left by a
        // used reagent. Bottle and fuel slots unlock only between batches.
        return slot == REAGENT ? item.getType() == Material.GLASS_BOTTLE : m.brew == 0;   // no pulling bottles mid-brew
    }

    /** One brewing tick: burn a powder into fuel, then step the brew, returning whether anything changed. */
    @Override protected boolean step(One m) {
        Inventory inv = m.inventory;
        boolean dirty = false;

        ItemStack powder = inv.getItem(FUEL);
        // A powder is burned only once the previous one's 20 brews are used up, so a full fuel
        // counter never eats more powder.
        if (m.fuel <= 0 && present(powder) && powder.getType() == Material.BLAZE_POWDER) {
            m.fuel = POWDER_BREWS;
            powder.setAmount(powder.getAmount() - 1);
            // A stack emptied by the burn is cleared rather than left at amount zero.
            inv.setItem(FUEL, powder.getAmount() > 0 ? powder : null);
            dirty = true;
        }

        boolean hasRecipe = canBrew(m);                  // computed once; both 'finish' and 'start/continue' need it
        ItemStack reagent = inv.getItem(REAGENT);
        if (m.brew > 0) {
            m.brew--;
            dirty = true;
            if (m.brew == 0 && hasRecipe) {
                brew(m);
            } else if (!hasRecipe || !present(reagent) || reagent.getType() != m.reagent) {
                m.brew = 0;                              // reagent yanked or unbrewable: drop the batch, no refund
            }
        } else if (hasRecipe && m.fuel > 0) {
            // Fuel counts brews rather than ticks and is spent only when a batch starts. One
            // powder therefore covers 20 batches of 400 ticks, 8000 ticks in all.
            m.fuel--;
            m.brew = BREW_TICKS;
            // The reagent slot cannot be empty here, because canBrew reports a recipe only when a
            // reagent is present.
            m.reagent = reagent.getType();               // the batch now belongs to this reagent
            dirty = true;
        }
        return dirty;
    }

    /** Whether the current input set has at least one recipe. Memoized on the input-slot signature so the per-tick hot
     *  path is a cache hit unless the inputs change; fuel and the brew timer never change it. */
    private boolean canBrew(One m) {
        // The signature covers slots 0-3, the three bottles and the reagent. Fuel is left out, so
        // burning powder never invalidates the cached verdict.
        int sig = Arrays.hashCode(Arrays.copyOf(m.inventory.getContents(), REAGENT + 1));
        // A null knownFor means no verdict has been computed yet, so the first call always
        // evaluates the recipes.
        if (m.knownFor != null && m.knownFor == sig) return m.can;
        m.knownFor = sig;
        m.can = false;
        ItemStack reagent = m.inventory.getItem(REAGENT);
        if (present(reagent)) {
            for (int i = 0; i < BOTTLES && !m.can; i++) {
                ItemStack bottle = m.inventory.getItem(i);
                m.can = present(bottle) && rules().mix(bottle, reagent) != null;
            }
        }
        return m.can;
    }

    /** Whether brewing can carry on after a stall: a recipe still exists and fuel is at hand. */
    private boolean canContinue(One m) {
        if (!canBrew(m)) return false;
        ItemStack powder = m.inventory.getItem(FUEL);
        return m.fuel > 0 || (present(powder) && powder.getType() == Material.BLAZE_POWDER);
    }

    /** Swap every recipe-able bottle for its output and consume one reagent (its crafting remainder, if any, is left
     *  behind like vanilla). Cancellable through {@link PieceBrewEvent}. */
    private void brew(One m) {
        Inventory inv = m.inventory;
        ItemStack reagent = inv.getItem(REAGENT);
        List<ItemStack> results = new ArrayList<>(BOTTLES);
        for (int i = 0; i < BOTTLES; i++) {
            ItemStack bottle = inv.getItem(i);
            // Results stay index-aligned with slots 0-2; null marks an empty bottle or one with no
            // recipe.
            results.add(present(bottle) ? rules().mix(bottle, reagent) : null);
        }
        // Listeners receive a copy of the reagent, not the stack that sits in the slot.
        PieceBrewEvent ev = new PieceBrewEvent(m.piece, m.at, m.anchor.hitbox(), reagent.clone(), results);
        Bukkit.getPluginManager().callEvent(ev);
        // On cancel the inventory is untouched, but the timer is already at zero and its fuel is
        // spent. If the recipe still holds, the next tick starts a fresh batch.
        if (ev.isCancelled()) return;

        for (int i = 0; i < BOTTLES; i++) {
            if (results.get(i) != null) inv.setItem(i, results.get(i));   // bottles without a recipe are left alone
        }
        // The remainder is read before the decrement, while the reagent's type is still known.
        Material leftover = reagent.getType().getCraftingRemainingItem();
        reagent.setAmount(reagent.getAmount() - 1);
        World w = m.at.getWorld();
        if (reagent.getAmount() > 0) {
            inv.setItem(REAGENT, reagent);
            if (leftover != null && !leftover.isAir() && w != null) {
                // Stack size > 1 and a remainder exists; the leftover would have nowhere to go. Drop it so it is not eaten.
                w.dropItemNaturally(m.at, new ItemStack(leftover));
            }
        } else {
            // When the last reagent is consumed, its remainder takes the slot, just as a vanilla
            // stand leaves it.
            inv.setItem(REAGENT, leftover == null || leftover.isAir() ? null : new ItemStack(leftover));
        }
        if (w != null) w.playSound(m.at, "minecraft:block.brewing_stand.brew", SoundCategory.BLOCKS, 1f, 1f);
    }

    /** Drives the brewing-stand bar (brew time) and arrow (fuel) in the viewer's open screen, plus the totals where
     *  the rules say they are sent. */
    @Override protected void show(HumanEntity viewer, One m) {
        viewer.setWindowProperty(InventoryView.Property.BREW_TIME, m.brew);
        viewer.setWindowProperty(InventoryView.Property.FUEL_TIME, m.fuel);
        if (rules().sendsTotals()) {
            setData(viewer, 2, BREW_TICKS);   // data slots 2 and 3 carry the brew total and the brews per powder
            setData(viewer, 3, POWDER_BREWS);
        }
    }

    /** Set one slot of the viewer's open container's data, reflectively through the container's {@code setData}. */
    private static void setData(HumanEntity viewer, int bar, int value) {
        try {
            // Any failure along this reflective path, whether lookup, access or linkage, lands in
            // the catch below.
            Object player = viewer.getClass().getMethod("getHandle").invoke(viewer);
            Field menuField = player.getClass().getField("containerMenu");
            Object menu = menuField.get(player);
            menu.getClass().getMethod("setData", int.class, int.class).invoke(menu, bar, value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Giving up on the totals only leaves the bars inert; brewing itself is unaffected.
        }
    }

    static final class One extends Live<ContentId> {
        /**
         * brew counts ticks left in the current batch, from 400 down to 0; fuel counts batches
         * left before another powder is needed.
         */
        int brew, fuel;
        Material reagent;
        /** Cached answer to "can the current inputs brew at all": the inputs hash and the verdict for it. */
        Integer knownFor;
        boolean can;

        One(Anchor anchor, ContentId piece, ContentId spec) { super(anchor, piece, spec); }
    }
}
