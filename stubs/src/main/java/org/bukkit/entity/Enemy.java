package org.bukkit.entity;

/** Stand-in for Bukkit's Enemy. */
public interface Enemy extends LivingEntity {}
