package org.bukkit.entity;

/** Stand-in for Bukkit's Trident. */
public interface Trident extends AbstractArrow {}
