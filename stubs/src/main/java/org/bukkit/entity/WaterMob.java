package org.bukkit.entity;

/** Stand-in for Bukkit's WaterMob. */
public interface WaterMob extends Mob {}
