// Stand-in for Bukkit's Color (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's Color: an RGB colour. */
public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    public int asRGB() { return rgb; }

    @Override
    public boolean equals(Object o) { return o instanceof Color other && other.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }

    @Override
    public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase(java.util.Locale.ROOT) + "]"; }
}
