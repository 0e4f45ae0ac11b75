package org.bukkit.entity;

/** Stand-in for Bukkit's Ambient (bats). */
public interface Ambient extends Mob {}
