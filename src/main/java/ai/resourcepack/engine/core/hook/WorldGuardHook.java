package ai.resourcepack.engine.core.hook;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * The WorldGuard regions at a place. WorldGuard is another plug-in: without it on the server there
 * are none.
 */
public final class WorldGuardHook {

    private WorldGuardHook() {
    }

    /** The ids of the regions at {@code at}, in lower case; empty when WorldGuard is not on the server. */
    public static Set<String> regionsAt(final Location at) {
        if (at == null || at.getWorld() == null || Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            return Set.of();
        }
        final Set<String> ids = new HashSet<>();
        try {
            for (final ProtectedRegion region : WorldGuard.getInstance().getPlatform().getRegionContainer()
                    .createQuery().getApplicableRegions(BukkitAdapter.adapt(at))) {
                ids.add(region.getId().toLowerCase(Locale.ROOT));
            }
        } catch (final LinkageError e) {
            // A WorldGuard older than 7 has another API: its regions are not read.
            return Set.of();
        }
        return ids;
    }
}
