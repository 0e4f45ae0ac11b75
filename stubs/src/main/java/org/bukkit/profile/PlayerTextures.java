package org.bukkit.profile;

/** Stand-in for Bukkit's PlayerTextures. */
public interface PlayerTextures {
    boolean isEmpty();

    SkinModel getSkinModel();

    /** Stand-in for Bukkit's PlayerTextures.SkinModel. */
    enum SkinModel { CLASSIC, SLIM }
}
