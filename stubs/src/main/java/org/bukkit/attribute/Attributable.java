// Stand-in for Bukkit's Attributable (the real API is not served here): only the members RPEngine calls.
package org.bukkit.attribute;

/** Stand-in for Bukkit's Attributable. */
public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
