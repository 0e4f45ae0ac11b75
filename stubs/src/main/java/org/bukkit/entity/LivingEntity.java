// Stand-in for Bukkit's LivingEntity (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.util.Vector;

/** Stand-in for Bukkit's LivingEntity. */
public interface LivingEntity extends Entity, Attributable {
    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    Location getEyeLocation();

    Player getKiller();

    void setCanPickupItems(boolean pickup);

    void setAI(boolean ai);

    EntityEquipment getEquipment();

    void setCollidable(boolean collidable);

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);

    boolean hasLineOfSight(Entity other);

    void setRemoveWhenFarAway(boolean remove);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);

    boolean addPotionEffect(org.bukkit.potion.PotionEffect effect);

    java.util.Collection<org.bukkit.potion.PotionEffect> getActivePotionEffects();

    void removePotionEffect(org.bukkit.potion.PotionEffectType type);

    boolean hasPotionEffect(org.bukkit.potion.PotionEffectType type);

    void setNoDamageTicks(int ticks);

    void setInvisible(boolean invisible);

    boolean isInvisible();
}
