// Stand-in for Bukkit's EquipmentSlot (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's EquipmentSlot. */
public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
