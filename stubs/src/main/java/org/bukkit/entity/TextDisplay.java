// Stand-in for Bukkit's TextDisplay (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's TextDisplay. */
public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);

    void setDefaultBackground(boolean background);
}
