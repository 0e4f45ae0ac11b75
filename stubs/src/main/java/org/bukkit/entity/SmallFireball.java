package org.bukkit.entity;

/** Stand-in for Bukkit's SmallFireball. */
public interface SmallFireball extends Fireball {}
