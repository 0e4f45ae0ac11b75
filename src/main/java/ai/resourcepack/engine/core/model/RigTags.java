package ai.resourcepack.engine.core.model;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/** The rig tags an item carries: which rigs it stands for. */
public interface RigTags {

    /** The tags kept in the items' persistent data. */
    static RigTags persistent(Plugin plugin) {
        return new PersistentRigTags(plugin);
    }

    /** The item's tags; empty when it has none. */
    List<String> read(ItemStack item);

    /** Writes the tags into the meta; none removes them. */
    void write(ItemMeta meta, List<String> tags);
}
