package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** Stand-in for Bukkit's Display. */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDuration();

    void setInterpolationDuration(int ticks);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int ticks);

    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    /** Stand-in for Bukkit's Display.Billboard. */
    enum Billboard { FIXED, CENTER }
}
