// Stand-in for Bukkit's LightningStrike (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's LightningStrike. */
public interface LightningStrike extends Entity {}
