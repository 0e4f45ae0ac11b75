package ai.resourcepack.engine.core.hook;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Asks the server's protection plugins whether a player may put a model down or break one
 * ({@code models.protection-check}), by firing the block place or break event they already
 * guard: the model is allowed when nothing cancels it.
 */
public final class ProtectionCheck {

    /** The place events being asked with right now. */
    private static final Set<BlockPlaceEvent> PROBES = ConcurrentHashMap.newKeySet();

    private ProtectionCheck() {
    }

    /** Whether a place event is only this asking, so that nothing is really placed. */
    public static boolean isProbe(BlockPlaceEvent event) {
        return PROBES.contains(event);
    }

    /** Whether the player may put something down in the block, holding {@code hand}. */
    public static boolean mayPlace(Player player, Block block, ItemStack hand) {
        BlockPlaceEvent probe = new BlockPlaceEvent(block, block.getState(), block.getRelative(BlockFace.DOWN), hand,
                player, true, EquipmentSlot.HAND);
        PROBES.add(probe);
        try {
            Bukkit.getPluginManager().callEvent(probe);
        } finally {
            PROBES.remove(probe);
        }
        return !probe.isCancelled() && probe.canBuild();
    }

    /** Whether the player may break what stands in the block. */
    public static boolean mayBreak(Player player, Block block) {
        BlockBreakEvent probe = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(probe);
        return !probe.isCancelled();
    }
}
