// Stand-in for Bukkit's Attribute (the real API is not served here): only the members RPEngine calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;

/** Stand-in for Bukkit's Attribute (an interface in recent versions): an attribute type, found by key in Registry.ATTRIBUTE. */
public interface Attribute extends Keyed {
}
