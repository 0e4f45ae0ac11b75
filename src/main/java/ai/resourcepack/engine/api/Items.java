package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * The registry of custom items: enumerate them by id, describe them, build them and recognise them.
 */
public interface Items {

    /** Item ids in the pack. */
    Collection<ContentId> ids();

    /** Describes an item. */
    Optional<ItemInfo> info(ContentId id);

    /** Describes an item by name. */
    Optional<ItemInfo> info(String name);

    /** Builds a fresh item. Empty when the id is unknown. */
    Optional<ItemStack> create(ContentId id);

    /** Builds a fresh item of an amount. */
    Optional<ItemStack> create(ContentId id, int amount);

    /** The content id an item belongs to, for recognising ours among others. */
    Optional<ContentId> idOf(ItemStack item);

    /** Whether an item is a given id. */
    boolean is(ItemStack item, ContentId id);

    /** Gives an item the model of an id. */
    boolean wearModel(ItemStack item, ContentId id);

    /**
     * Reads the parts of a customisable item.
     *
     * @param item the item to inspect
     * @return slot-to-part map
     */
    Map<String, ContentId> partsOf(ItemStack item);

    /**
     * Attaches parts to an item.
     *
     * @param item the item to configure
     * @param parts slot-to-part map to apply
     * @return the configured item
     */
    Optional<ItemStack> withParts(ItemStack item, Map<String, ContentId> parts);

    /**
     * Sets an item's tooltip text and returns a copy.
     *
     * @param item the item to change
     * @param name the tooltip text
     * @return the changed copy
     */
    Optional<ItemStack> withTooltip(ItemStack item, String name);

}
