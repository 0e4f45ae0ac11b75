package org.bukkit.entity;

/** Stand-in for Bukkit's Egg. */
public interface Egg extends Projectile {}
