package org.bukkit.entity;

/** Stand-in for Bukkit's Skeleton. */
public interface Skeleton extends Mob, Enemy {}
