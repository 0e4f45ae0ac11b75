package org.bukkit.entity;

/** Stand-in for Bukkit's WitherSkull. */
public interface WitherSkull extends Fireball {}
