// Stand-in for Bukkit's Material (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import java.util.Locale;

/** Stand-in for Bukkit's Material: the materials RPEngine and its test content name. */
public enum Material implements Keyed {
    AIR(true), STONE(true), DIRT(true), GRASS_BLOCK(true), OAK_PLANKS(true), HOPPER(true), WET_SPONGE(true),
    FURNACE(true), IRON_ORE(true), CHEST(true),
    PAPER, BUCKET, WATER_BUCKET, FIRE_CHARGE, BLAZE_POWDER, GLASS_BOTTLE, LEAD, NAME_TAG, POTION, SPLASH_POTION,
    LINGERING_POTION, PIG_SPAWN_EGG, IRON_INGOT, DIAMOND, DIAMOND_SWORD, STICK, BOW, CROSSBOW, LEATHER_HORSE_ARMOR,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS, PLAYER_HEAD, COAL, CHARCOAL, LAVA_BUCKET,
    RAW_IRON, BEEF, COOKED_BEEF, ZOMBIE_SPAWN_EGG, SKELETON_SPAWN_EGG;

    private final boolean block;

    Material() { this(false); }

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isItem() { return this != AIR; }

    public boolean isAir() { return this == AIR; }

    /** Whether it burns in a furnace (of the materials here). */
    public boolean isFuel() {
        return switch (this) {
            case COAL, CHARCOAL, LAVA_BUCKET, STICK, BOW, CROSSBOW, OAK_PLANKS, CHEST -> true;
            default -> false;
        };
    }

    /** What is left in the crafting grid or furnace after one is used up, or null. */
    public Material getCraftingRemainingItem() {
        return switch (this) {
            case LAVA_BUCKET, WATER_BUCKET -> BUCKET;
            default -> null;
        };
    }

    public boolean isSolid() { return block && this != AIR; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replace(' ', '_');
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }

    public static Material getMaterial(String name) { return matchMaterial(name); }

    public org.bukkit.block.data.BlockData createBlockData() { return new org.bukkit.block.data.BlockData() {}; }
}
