// Stand-in for Bukkit's Registry (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import org.bukkit.attribute.Attribute;

/** Stand-in for Bukkit's Registry: the server's keyed values, looked up by key (null when unknown). */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = new standin.Registries<Attribute>(key -> () -> key, "max_health follow_range "
            + "knockback_resistance movement_speed flying_speed attack_damage attack_knockback attack_speed armor "
            + "armor_toughness luck max_absorption scale step_height gravity safe_fall_distance fall_damage_multiplier "
            + "jump_strength burning_time explosion_knockback_resistance movement_efficiency oxygen_bonus "
            + "water_movement_efficiency tempt_range block_interaction_range entity_interaction_range block_break_speed "
            + "mining_efficiency sneaking_speed submerged_mining_speed sweeping_damage_ratio spawn_reinforcements");

    Registry<Sound> SOUNDS = new standin.Registries<Sound>(key -> () -> key, "music.game music.creative music.menu ui.button.click");

    T get(NamespacedKey key);
}
