package ai.resourcepack.engine.core.version;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.potion.PotionEffectType;

/**
 * Vanilla attributes and effects by their Minecraft keys, whatever the server names them.
 *
 * <p>Attributes went from {@code generic.max_health} (and {@code player.} for the player's
 * own) to plain {@code max_health} in 1.21.2, so the plain key is tried first, then the
 * older prefixed ones. Effects are looked up by key, then by their older Bukkit name, such
 * as {@code jump} for jump boost.</p>
 */
public final class Vanilla {

    private static final String[] ATTRIBUTE_PREFIXES = {"", "generic.", "player."};

    private Vanilla() {}

    /** The max-health attribute. */
    public static Optional<Attribute> maxHealth() {
        return attribute("max_health");
    }

    /** The attribute with this key, such as {@code attack_damage}; empty when the server has none. */
    public static Optional<Attribute> attribute(String key) {
        for (String prefix : ATTRIBUTE_PREFIXES) {
            // Null for text that is no valid key.
            NamespacedKey name = NamespacedKey.fromString(prefix + key);
            Attribute found = name == null ? null : Registry.ATTRIBUTE.get(name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    /** The effect with this key or Bukkit name, such as {@code jump_boost} or {@code jump}. */
    public static Optional<PotionEffectType> effect(String key) {
        PotionEffectType found = PotionEffectType.getByKey(NamespacedKey.fromString(key));
        return Optional.ofNullable(found != null ? found : PotionEffectType.getByName(key));
    }
}
