/* Stand-in for the server's item meta: stored values and persistent data, copied whenever an item hands it out. */
package standin;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMetaBehaviour extends Behaviour {
    private DataContainer data = new DataContainer();

    public static ItemMeta make() { return Things.make(new ItemMetaBehaviour(), ItemMeta.class); }

    /** A new meta with the same values; a null meta gives an empty one. */
    public static ItemMeta copy(ItemMeta meta) {
        ItemMetaBehaviour from = Things.behaviour(meta);
        ItemMetaBehaviour to = new ItemMetaBehaviour();
        ItemMeta copy = Things.make(to, from == null ? new Class<?>[] {ItemMeta.class} : from.thing.types);
        if (from != null) {
            from.thing.copyTo(to.thing);
            to.data = from.data.copy();
        }
        return copy;
    }

    /** What two metas must share to be similar. */
    public static Object key(ItemMeta meta) {
        ItemMetaBehaviour b = Things.behaviour(meta);
        if (b == null) return null;
        Map<String, Object> values = new TreeMap<>(b.thing.values);
        values.put("data", b.data);
        return values.entrySet().stream()
            .filter(e -> !(e.getValue() instanceof java.util.Collection<?> c && c.isEmpty()))
            .map(e -> e.getKey() + "=" + (e.getValue() instanceof int[] a ? java.util.Arrays.toString(a) : e.getValue()))
            .toList();
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean hasDisplayName() { return thing.value("DisplayName") != null; }

    public boolean hasLore() { return thing.value("Lore") instanceof java.util.List<?> l && !l.isEmpty(); }

    public boolean hasCustomModelData() { return thing.value("CustomModelData") != null; }

    public boolean hasItemModel() { return thing.value("ItemModel") != null; }

    /**
     * A meta with no custom model data gives 0 here, unlike the server, which throws until
     * hasCustomModelData is true.
     */
    public int getCustomModelData() {
        return thing.value("CustomModelData") instanceof Integer i ? i : 0;
    }

    public ItemMeta clone() { return copy((ItemMeta) self); }

    /** A copy of the stored component, as the server hands out. */
    public CustomModelDataComponent getCustomModelDataComponent() {
        CustomModelDataComponent copy = Things.make(new Behaviour() {
            @Override
            public String describe() { return "custom_model_data" + new TreeMap<>(thing.values); }
        }, CustomModelDataComponent.class);
        Behaviour stored = Things.behaviour(thing.value("CustomModelDataComponent"));
        if (stored != null) stored.thing().copyTo(Things.behaviour(copy).thing());
        return copy;
    }

    /** A copy of the stored equippable component, as the server hands out. */
    public EquippableComponent getEquippable() {
        EquippableComponent copy = Things.make(new Behaviour() {
            @Override
            public String describe() { return "equippable" + new TreeMap<>(thing.values); }
        }, EquippableComponent.class);
        Behaviour stored = Things.behaviour(thing.value("Equippable"));
        if (stored != null) stored.thing().copyTo(Things.behaviour(copy).thing());
        return copy;
    }

    @Override
    public String describe() { return "meta" + new TreeMap<>(thing.values) + (data.isEmpty() ? "" : " data" + data.getKeys()); }
}
