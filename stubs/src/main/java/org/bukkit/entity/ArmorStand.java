// Stand-in for Bukkit's ArmorStand (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's ArmorStand. */
public interface ArmorStand extends LivingEntity {}
