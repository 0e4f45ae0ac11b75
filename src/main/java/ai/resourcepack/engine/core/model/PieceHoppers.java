package ai.resourcepack.engine.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Moves items between a {@link PieceMachines} piece and the hoppers touching
 * it: a hopper below pulls one item out of the machine's bottom slots, and a
 * hopper pointing into the machine pushes one item into its top or side
 * slots. Each move fires an {@code InventoryMoveItemEvent} and is dropped if
 * that event is cancelled.
 */
final class PieceHoppers {
    /**
     * Every neighbour scan uses this order, so a hopper above is served before one below, and both
     * before the four sides.
     */
    private static final BlockFace[] FACES = {BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private PieceHoppers() {}

    /** Whether a block is a hopper. */
    static boolean isHopper(Block block) {
        return block.getType() == Material.HOPPER;
    }

    /** The six blocks touching a block. */
    static List<Block> neighbours(Block anchor) {
        List<Block> out = new ArrayList<>(FACES.length);
        for (BlockFace face : FACES) out.add(anchor.getRelative(face));
        return out;
    }

    /** True if any face of the block touches a hopper. */
    static boolean beside(Block anchor) {
        for (BlockFace face : FACES) if (isHopper(anchor.getRelative(face))) return true;
        return false;
    }

    /** Moves at most one item in from and one item out to each enabled hopper around a live machine. */
    static <S, L extends PieceMachines.Live<S>> boolean serve(L one,
                                                              PieceMachines<S, L> machine) {
        Block anchor = one.anchor.block();
        boolean moved = false;
        for (BlockFace face : FACES) {
            Block neighbour = anchor.getRelative(face);
            if (!isHopper(neighbour)) continue;
            // A disabled hopper moves nothing either way. So does a hopper-typed block whose data
            // or state is not a hopper.
            if (!(neighbour.getBlockData() instanceof Hopper data) || !data.isEnabled()
                    || !(neighbour.getState() instanceof org.bukkit.block.Hopper state)) continue;
            Inventory from = state.getInventory();
            // A hopper below pulls; a hopper facing into the machine pushes.
            if (face == BlockFace.DOWN) moved |= pull(one, machine, from);
            // Only a hopper whose output points at the machine's own block pushes. A side hopper
            // pointing elsewhere neither pushes nor pulls.
            if (neighbour.getRelative(data.getFacing()).equals(anchor)) {
                moved |= push(one, machine, from,
                        face == BlockFace.UP ? PieceMachines.HopperSide.ABOVE : PieceMachines.HopperSide.SIDE);
            }
        }
        return moved;
    }

    private static <S, L extends PieceMachines.Live<S>> boolean push(
            L one, PieceMachines<S, L> machine, Inventory from,
            PieceMachines.HopperSide side) {
        // Hopper slots are tried in order and the first item that fits any facing slot moves. At
        // most one item moves per call.
        for (int i = 0; i < from.getSize(); i++) {
            ItemStack wanted = from.getItem(i);
            if (!PieceMachines.present(wanted)) continue;
            for (int slot : machine.slotsFacing(side)) {
                if (!machine.canInsert(one, slot, wanted)) continue;
                if (!fits(one.inventory, slot, wanted)) continue;
                ItemStack moving = wanted.clone();
                moving.setAmount(1);
                InventoryMoveItemEvent event = new InventoryMoveItemEvent(from, moving, one.inventory, true);
                Bukkit.getPluginManager().callEvent(event);
                // A cancelled move ends this hopper's turn, and no other slot or item is tried.
                if (event.isCancelled()) return false;
                ItemStack held = one.inventory.getItem(slot);
                if (PieceMachines.present(held)) {
                    // An occupied slot only grows by one. The event's item is placed only into an
                    // empty slot.
                    held.setAmount(held.getAmount() + 1);
                    one.inventory.setItem(slot, held);
                } else {
                    one.inventory.setItem(slot, event.getItem());
                }
                wanted.setAmount(wanted.getAmount() - 1);
                // The hopper slot is emptied when its last item leaves. For example, an amount of
                // 1 becomes 0 and the slot is set to null.
                from.setItem(i, wanted.getAmount() > 0 ? wanted : null);
                return true;
            }
        }
        return false;
    }

    private static <S, L extends PieceMachines.Live<S>> boolean pull(
            L one, PieceMachines<S, L> machine, Inventory from) {
        for (int slot : machine.slotsFacing(PieceMachines.HopperSide.BELOW)) {
            ItemStack held = one.inventory.getItem(slot);
            if (!PieceMachines.present(held)) continue;
            if (!machine.canExtract(one, slot, held)) continue;
            ItemStack moving = held.clone();
            moving.setAmount(1);
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(one.inventory, moving, from, false);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            // Only one item is offered, so any leftover means the hopper was full. The machine
            // slot is left untouched and the next slot is tried.
            Map<Integer, ItemStack> leftover = from.addItem(event.getItem());
            if (leftover.isEmpty()) {
                held.setAmount(held.getAmount() - 1);
                one.inventory.setItem(slot, held.getAmount() > 0 ? held : null);
                return true;
            }
        }
        return false;
    }

    /** Whether a slot can take one more of that item: NBT included and the stack not full. */
    private static boolean fits(Inventory targets, int slot, ItemStack wanted) {
        ItemStack existing = targets.getItem(slot);
        if (!PieceMachines.present(existing)) return true;
        // The limit is the smaller of the item's and the inventory's stack size. For example,
        // ender pearls (16) in an inventory allowing 64 stop at 16.
        return existing.isSimilar(wanted)
                && existing.getAmount() < Math.min(existing.getMaxStackSize(), targets.getMaxStackSize());
    }
}
