package org.bukkit.attribute;

/** Stand-in for Bukkit's Attributable. */
public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
