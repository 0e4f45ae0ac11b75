package ai.resourcepack.engine.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** PDC-backed builder tags for ordinary Paper items. Missing meta means no tags. */
final class PersistentRigTags implements RigTags {
    /** Tags are stored as one string joined by newlines. */
    private static final String SEPARATOR = "\n";

    private final NamespacedKey key;

    /** Creates the namespaced PDC key used for rig tags. */
    PersistentRigTags(Plugin plugin) {
        this.key = new NamespacedKey(plugin, "rig-tags");
    }

    /** Reads stored tags from an item. */
    @Override
    public List<String> read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Collections.emptyList();
        }
        ItemMeta meta = item.getItemMeta();
        // The meta is checked even after hasItemMeta() passed.
        return meta == null ? Collections.emptyList() : readMeta(meta);
    }

    /** Reads stored rig tags from item metadata. */
    List<String> readMeta(ItemMeta meta) {
        String stored = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // An empty stored string reads as no tags, so writing a single empty tag reads back as an
        // empty list.
        if (stored == null || stored.isEmpty()) {
            return Collections.emptyList();
        }
        // A limit of -1 keeps trailing empty tags, so "a\n" reads as ["a", ""]. A tag that
        // contains a newline comes back as two. The list returned can be modified.
        return new ArrayList<>(Arrays.asList(stored.split(SEPARATOR, -1)));
    }

    /** Writes rig tags, or removes them when there are none. */
    @Override
    public void write(ItemMeta meta, List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            // A null or empty list removes the key rather than storing an empty string.
            meta.getPersistentDataContainer().remove(key);
            return;
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, String.join(SEPARATOR, tags));
    }
}
