package org.bukkit.attribute;

/** Stand-in for Bukkit's AttributeInstance: one attribute of one entity. */
public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
