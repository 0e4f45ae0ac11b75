package org.bukkit.entity;

/** Stand-in for Bukkit's Zombie. */
public interface Zombie extends Mob, Enemy {}
