// Stand-in for Bukkit's Enemy (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Enemy. */
public interface Enemy extends LivingEntity {}
