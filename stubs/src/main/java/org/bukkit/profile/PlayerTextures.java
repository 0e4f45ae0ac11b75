// Stand-in for Bukkit's PlayerTextures (the real API is not served here): only the members RPEngine calls.
package org.bukkit.profile;

/** Stand-in for Bukkit's PlayerTextures. */
public interface PlayerTextures {
    boolean isEmpty();

    SkinModel getSkinModel();

    /** Stand-in for Bukkit's PlayerTextures.SkinModel. */
    enum SkinModel { CLASSIC, SLIM }
}
