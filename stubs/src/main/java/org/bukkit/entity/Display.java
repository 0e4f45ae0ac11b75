// Stand-in for Bukkit's Display (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.Color;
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

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    void setShadowRadius(float radius);

    void setBrightness(Brightness brightness);

    void setGlowColorOverride(Color color);

    /** Stand-in for Bukkit's Display.Billboard. */
    enum Billboard { FIXED, CENTER }

    /** Stand-in for Bukkit's Display.Brightness. */
    record Brightness(int blockLight, int skyLight) {}
}
