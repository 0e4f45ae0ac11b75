package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;

/**
 * How to place a model: an optional animation, a scale, and an optional placer. Immutable — each setter returns a new
 * copy.
 */
public final class PlaceOptions {

    /**
     * A single shared default works because the class never mutates. It has scale 1, no animation
     * and a null placer.
     */
    private static final PlaceOptions DEFAULTS = new PlaceOptions(null, 1, null);

    private final String animation;
    private final float scale;
    private final Player placer;

    private PlaceOptions(String animation, float scale, Player placer) {
        this.animation = animation;
        this.scale = scale;
        this.placer = placer;
    }

    /** No animation, scale 1, no placer. */
    public static PlaceOptions defaults() {
        return DEFAULTS;
    }

    /** The animation to play, or none. */
    public PlaceOptions animation(String animation) {
        // Each setter copies the other two fields. Adding a field means updating all three setters
        // and the constructor calls.
        return new PlaceOptions(animation, scale, placer);
    }

    /** The scale. */
    public PlaceOptions scale(float scale) {
        return new PlaceOptions(animation, scale, placer);
    }

    /** Who placed it. */
    public PlaceOptions placer(Player placer) {
        return new PlaceOptions(animation, scale, placer);
    }

    /** The animation, or null for none. */
    public String animation() {
        return animation;
    }

    /** The scale. */
    public float scale() {
        return scale;
    }

    /** The placer, or null. */
    public Player placer() {
        return placer;
    }

}
