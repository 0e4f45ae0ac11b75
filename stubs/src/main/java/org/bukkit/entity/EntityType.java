// Stand-in for Bukkit's EntityType (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's EntityType: the types RPEngine names, each with the interfaces it is drawn with. */
public enum EntityType implements Keyed {
    PLAYER(Player.class),
    ZOMBIE(Zombie.class, Mob.class, Enemy.class),
    SKELETON(Skeleton.class, Mob.class, Enemy.class),
    HUSK(Mob.class, Enemy.class),
    SPIDER(Mob.class, Enemy.class),
    PIG(Mob.class, Animals.class),
    COW(Mob.class, Animals.class),
    ITEM_DISPLAY(ItemDisplay.class),
    TEXT_DISPLAY(TextDisplay.class),
    INTERACTION(Interaction.class),
    ARMOR_STAND(ArmorStand.class),
    ITEM(Item.class),
    EXPERIENCE_ORB(ExperienceOrb.class);

    private final Class<? extends Entity>[] types;

    @SafeVarargs
    EntityType(Class<? extends Entity>... types) { this.types = types; }

    public Class<? extends Entity> getEntityClass() { return types[0]; }

    /** Every interface an entity of this type answers to (stand-in only). */
    public Class<? extends Entity>[] interfaces() { return types.clone(); }

    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(types[0]); }

    public boolean isSpawnable() { return this != PLAYER; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static EntityType fromName(String name) {
        for (EntityType type : values()) if (type.name().equalsIgnoreCase(name)) return type;
        return null;
    }

    /** The type whose first interface is {@code type} (stand-in only). */
    public static EntityType of(Class<?> type) {
        for (EntityType t : values()) if (t.types[0] == type) return t;
        for (EntityType t : values()) if (type.isAssignableFrom(t.types[0])) return t;
        return null;
    }
}
