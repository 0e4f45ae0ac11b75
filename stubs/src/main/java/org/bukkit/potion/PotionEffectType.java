// Stand-in for Bukkit's PotionEffectType (the real API is not served here): only the members RPEngine calls.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** Stand-in for Bukkit's PotionEffectType: the effects of a 1.21 server, by key and by their older Bukkit names. */
public abstract class PotionEffectType implements Keyed {
    private static final Registry<PotionEffectType> ALL = new standin.Registries<PotionEffectType>(
            key -> new PotionEffectType() {
                @Override
                public NamespacedKey getKey() { return key; }
            },
            "speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost nausea "
            + "regeneration resistance fire_resistance water_breathing invisibility blindness night_vision hunger "
            + "weakness poison wither health_boost absorption saturation glowing levitation luck unluck slow_falling "
            + "conduit_power dolphins_grace bad_omen hero_of_the_village darkness trial_omen raid_omen wind_charged "
            + "weaving oozing infested");

    /** The Bukkit names that differ from the keys. */
    private static final Map<String, String> NAMES = Map.of("slow", "slowness", "fast_digging", "haste",
            "slow_digging", "mining_fatigue", "increase_damage", "strength", "heal", "instant_health",
            "harm", "instant_damage", "jump", "jump_boost", "confusion", "nausea", "damage_resistance", "resistance");

    public static PotionEffectType getByKey(NamespacedKey key) { return key == null ? null : ALL.get(key); }

    public static PotionEffectType getByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return ALL.get(NamespacedKey.minecraft(NAMES.getOrDefault(lower, lower)));
    }

    @Override
    public String toString() { return getKey().toString(); }
}
