package org.bukkit.entity;

/** Stand-in for Bukkit's LargeFireball. */
public interface LargeFireball extends Fireball {}
