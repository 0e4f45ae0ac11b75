package org.bukkit.entity;

/** Stand-in for Bukkit's LightningStrike. */
public interface LightningStrike extends Entity {}
