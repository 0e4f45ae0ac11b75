// Stand-in for Bukkit's PotionEffect (the real API is not served here): only the members RPEngine calls.
package org.bukkit.potion;

/** Stand-in for Bukkit's PotionEffect: a type with its duration and amplifier. */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffectType getType() { return type; }

    @Override
    public String toString() { return type + ":" + duration + "t*" + amplifier; }
}
