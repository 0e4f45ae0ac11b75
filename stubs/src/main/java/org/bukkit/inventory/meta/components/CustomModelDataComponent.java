// Stand-in for Bukkit's CustomModelDataComponent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

/** Stand-in for Bukkit's CustomModelDataComponent. */
public interface CustomModelDataComponent {
    List<Color> getColors();

    void setColors(List<Color> colors);

    void setStrings(List<String> strings);

    void setFloats(List<Float> floats);
}
