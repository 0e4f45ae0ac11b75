package ai.resourcepack.engine.core.storage;

import java.io.IOException;

import org.bukkit.inventory.ItemStack;

/**
 * A thing an inventory can be opened on, stated once here rather than everywhere one is looked for.
 */
public interface StorageHolder {

    /** The key the container is kept under. */
    String key();

    /**
     * The saved contents.
     *
     * @throws IOException when the save cannot be read
     */
    ItemStack[] load() throws IOException;

    /** Write the contents out exactly as given. */
    void save(ItemStack[] items);

    /** Called when the holder is gone. */
    void onRemoved();
}
