// Stand-in for Bukkit's Particle (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's Particle: the 1.21 particles the skill mechanics name, with the data each takes. */
public enum Particle {
    DUST(DustOptions.class), EXPLOSION, EXPLOSION_EMITTER, POOF, SMOKE, LARGE_SMOKE, WITCH, ENTITY_EFFECT(Color.class),
    EFFECT, INSTANT_EFFECT, ENCHANTED_HIT, BLOCK(BlockData.class), ITEM(ItemStack.class), ITEM_SNOWBALL, SPLASH, BUBBLE,
    DRIPPING_WATER, DRIPPING_LAVA, HAPPY_VILLAGER, ANGRY_VILLAGER, ENCHANT, MYCELIUM, FIREWORK, ITEM_SLIME,
    TOTEM_OF_UNDYING, UNDERWATER, CRIT, FLAME, HEART;

    private final Class<?> data;

    Particle() { this(Void.class); }

    Particle(Class<?> data) { this.data = data; }

    public Class<?> getDataType() { return data; }

    /** Stand-in for Bukkit's Particle.DustOptions: a dust colour and size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() { return color + " size " + size; }
    }
}
