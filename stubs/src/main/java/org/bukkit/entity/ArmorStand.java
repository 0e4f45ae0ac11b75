package org.bukkit.entity;

/** Stand-in for Bukkit's ArmorStand. */
public interface ArmorStand extends LivingEntity {}
