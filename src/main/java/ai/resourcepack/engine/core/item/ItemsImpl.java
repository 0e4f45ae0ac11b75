package ai.resourcepack.engine.core.item;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ItemInfo;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.core.Host;
import ai.resourcepack.engine.core.TextColours;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * The custom items of the last load. An item carries its id in its persistent data, which is how
 * it is told from the vanilla item it is built on; its fitted parts are kept there too.
 */
public final class ItemsImpl implements Items {

    private final NamespacedKey idKey;
    private final NamespacedKey partsKey;
    private volatile ItemDefinitions loaded = ItemDefinitions.NONE;

    public ItemsImpl(Host host) {
        this.idKey = host.key("item");
        this.partsKey = host.key("item-parts");
    }

    /** Serves the items of a new load; items built before keep their id and show the new look. */
    public void replace(ItemDefinitions items) {
        this.loaded = items;
    }

    @Override
    public Collection<ContentId> ids() {
        return List.copyOf(loaded.items().keySet());
    }

    @Override
    public Optional<ItemInfo> info(ContentId id) {
        return Optional.ofNullable(loaded.items().get(id)).map(ItemDefinitions.Item::info);
    }

    /** A full id, or else the first item whose path the name is. */
    @Override
    public Optional<ItemInfo> info(String name) {
        Optional<ContentId> id = ContentId.parse(name);
        if (id.isPresent()) {
            return info(id.get());
        }
        return loaded.items().keySet().stream().filter(key -> key.path().equals(name)).findFirst().flatMap(this::info);
    }

    @Override
    public Optional<ItemStack> create(ContentId id) {
        return create(id, 1);
    }

    @Override
    public Optional<ItemStack> create(ContentId id, int amount) {
        ItemDefinitions.Item item = loaded.items().get(id);
        if (item == null) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item.material(), amount);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id.toString());
        if (item.name() != null) {
            meta.setDisplayName(TextColours.colour(item.name()));
        }
        wear(meta, id, item, item.material());
        stack.setItemMeta(meta);
        return Optional.of(stack);
    }

    @Override
    public Optional<ContentId> idOf(ItemStack item) {
        // Air has no meta.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? Optional.empty()
                : Optional.ofNullable(meta.getPersistentDataContainer().get(idKey, PersistentDataType.STRING)).flatMap(ContentId::parse);
    }

    @Override
    public boolean is(ItemStack item, ContentId id) {
        return idOf(item).map(id::equals).orElse(false);
    }

    /** Any id may be worn: an item of ours, or a model the pack holds under that id, such as a rig's part. */
    @Override
    public boolean wearModel(ItemStack item, ContentId id) {
        ItemMeta meta = item == null || id == null ? null : item.getItemMeta();
        if (meta == null) {
            return false;
        }
        wear(meta, id, loaded.items().get(id), item.getType());
        return item.setItemMeta(meta);
    }

    /** The id's item model, and its legacy number only where that numbers the same material's model. */
    private static void wear(ItemMeta meta, ContentId id, ItemDefinitions.Item item, Material on) {
        meta.setItemModel(new NamespacedKey(id.namespace(), id.path()));
        meta.setCustomModelData(item != null && item.material() == on ? item.legacy() : null);
    }

    @Override
    public Map<String, ContentId> partsOf(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        String stored = meta == null ? null : meta.getPersistentDataContainer().get(partsKey, PersistentDataType.STRING);
        Map<String, ContentId> parts = new LinkedHashMap<>();
        // One slot=namespace:path a line.
        for (String line : stored == null ? new String[0] : stored.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                ContentId.parse(line.substring(equals + 1)).ifPresent(part -> parts.put(line.substring(0, equals), part));
            }
        }
        return parts;
    }

    /** Empty unless the item is ours and each part goes in a slot of it that takes that part. */
    @Override
    public Optional<ItemStack> withParts(ItemStack item, Map<String, ContentId> parts) {
        ItemInfo info = idOf(item).flatMap(this::info).orElse(null);
        if (info == null) {
            return Optional.empty();
        }
        for (Map.Entry<String, ContentId> part : parts.entrySet()) {
            if (!info.parts().getOrDefault(part.getKey(), List.of()).contains(part.getValue())) {
                return Optional.empty();
            }
        }
        Map<String, ContentId> fitted = partsOf(item);
        fitted.putAll(parts);
        StringBuilder stored = new StringBuilder();
        // The item model picks each slot's part by the slot's place in this list.
        List<String> strings = new ArrayList<>();
        for (String slot : info.parts().keySet()) {
            ContentId part = fitted.get(slot);
            strings.add(part == null ? "" : part.toString());
            if (part != null) {
                stored.append(slot).append('=').append(part).append('\n');
            }
        }
        ItemStack out = item.clone();
        ItemMeta meta = out.getItemMeta();
        meta.getPersistentDataContainer().set(partsKey, PersistentDataType.STRING, stored.toString());
        CustomModelDataComponent look = meta.getCustomModelDataComponent();
        look.setStrings(strings);
        meta.setCustomModelDataComponent(look);
        out.setItemMeta(meta);
        return Optional.of(out);
    }

    @Override
    public Optional<ItemStack> withTooltip(ItemStack item, String name) {
        ItemStack out = item == null ? null : item.clone();
        ItemMeta meta = out == null ? null : out.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        meta.setDisplayName(TextColours.colour(name));
        out.setItemMeta(meta);
        return Optional.of(out);
    }
}
