/* Stand-in for the server's registries: a fixed set of vanilla values, made from their minecraft: keys. */
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class Registries<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    public Registries(Function<NamespacedKey, T> make, String keys) {
        for (String key : keys.split(" ")) values.put(NamespacedKey.minecraft(key), make.apply(NamespacedKey.minecraft(key)));
    }

    @Override
    public T get(NamespacedKey key) { return values.get(key); }

    @Override
    public Iterator<T> iterator() { return values.values().iterator(); }
}
