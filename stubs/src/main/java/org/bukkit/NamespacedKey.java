// Stand-in for Bukkit's NamespacedKey (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's NamespacedKey: a namespace and a key, compared by both. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /**
     * Takes any strings without checking; Bukkit throws IllegalArgumentException for a namespace
     * or key with characters outside its allowed set.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(colon == 0 ? MINECRAFT : text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
