package ai.resourcepack.engine.core.armor3d;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * Wearing and undressing a set. Every piece occupies the player's real armour
 * slot and goes through {@code setItem}.
 */
public final class Wardrobe {

    private final Armor3dItems items;

    public Wardrobe(Armor3dItems items) {
        this.items = items;
    }

    /**
     * Dress the player in the set, piece by piece. A slot that already holds an
     * engine-marked piece is replaced outright; one holding ordinary armour has
     * it moved to the player's inventory (or dropped) rather than destroyed.
     * Without equipment the pieces are given as items instead.
     *
     * @return copies of the ordinary pieces that were displaced.
     */
    public List<ItemStack> wear(Player player, Armor3dSet set) {
        List<ItemStack> displaced = new ArrayList<>();
        EntityEquipment equipment = player.getEquipment();
        // With no equipment, every piece goes to the inventory and the displaced list stays empty.
        for (Armor3dSet.Worn piece : set.pieces().values()) {
            ItemStack stack = items.piece(set, piece);
            if (equipment == null) {
                give(player, stack);
                continue;
            }
            ItemStack was = equipment.getItem(piece.piece().slot());
            // Only non-engine armour counts as displaced. An engine piece already in the slot is
            // overwritten, not returned.
            if (was != null && was.getType() != Material.AIR && items.read(was).isEmpty()) {
                // The copy is taken before the stack is handed over, so the returned list never
                // holds the instance placed in the inventory or dropped.
                displaced.add(was.clone());
                // The old armour is pocketed before setItem overwrites the slot.
                give(player, was);
            }
            equipment.setItem(piece.piece().slot(), stack);
        }
        return displaced;
    }

    /** Give the set's pieces as items. */
    public void give(Player player, Armor3dSet set) {
        for (Armor3dSet.Worn piece : set.pieces().values()) {
            give(player, items.piece(set, piece));
        }
    }

    /**
     * Take back every engine-marked piece the player wears, returning them.
     * Plain armour — the player's own — is left on.
     */
    public List<ItemStack> strip(Player player) {
        List<ItemStack> taken = new ArrayList<>();
        EntityEquipment equipment = player.getEquipment();
        if (equipment == null) {
            return taken;
        }
        for (Armor3dSet.Piece slotPiece : Armor3dSet.Piece.values()) {
            ItemStack stack = equipment.getItem(slotPiece.slot());
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            // An empty read means the item is not engine-marked: the player's own armour stays on.
            if (items.read(stack).isEmpty()) {
                continue;
            }
            // Copied before the slot is cleared, so the returned stack outlives the slot.
            taken.add(stack.clone());
            equipment.setItem(slotPiece.slot(), null);
        }
        return taken;
    }

    /** The set id behind each engine-marked piece the player wears, by piece. */
    public Map<Armor3dSet.Piece, String> wearing(Player player) {
        Map<Armor3dSet.Piece, String> out = new EnumMap<>(Armor3dSet.Piece.class);
        EntityEquipment equipment = player.getEquipment();
        if (equipment == null) {
            return out;
        }
        for (Armor3dSet.Piece slot : Armor3dSet.Piece.values()) {
            ItemStack stack = equipment.getItem(slot.slot());
            // A marked piece sitting in a slot other than its own is not reported.
            items.read(stack)
                .filter(worn -> worn.piece() == slot)
                .ifPresent(worn -> out.put(slot, worn.setId()));
        }
        return out;
    }

    /** Pocket an item, dropping over the edge of a full inventory. */
    static void give(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit. Each leftover is dropped at the player's
        // location.
        for (ItemStack left : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }
}
