// Stand-in for Bukkit's AttributeInstance (the real API is not served here): only the members RPEngine calls.
package org.bukkit.attribute;

/** Stand-in for Bukkit's AttributeInstance: one attribute of one entity. */
public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
