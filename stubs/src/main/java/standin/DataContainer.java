/* Stand-in for the server's persistent data container: values by key, kept in memory. */
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class DataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // No null check is made on the key, type or value here, while Bukkit's container rejects a
        // null with IllegalArgumentException.
        values.put(key, type.toPrimitive(value, this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        // A value stored under another primitive type gives null here, while Bukkit's container
        // throws IllegalArgumentException.
        if (!type.getPrimitiveType().isInstance(stored)) return null;
        return type.fromPrimitive((P) stored, this);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public synchronized void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public synchronized Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    @Override
    public PersistentDataAdapterContext getAdapterContext() { return this; }

    @Override
    public PersistentDataContainer newPersistentDataContainer() { return new DataContainer(); }

    /** A copy with the same values (items are copied when their meta is read). */
    public synchronized DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }
}
