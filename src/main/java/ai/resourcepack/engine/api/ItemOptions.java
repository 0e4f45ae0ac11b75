package ai.resourcepack.engine.api;

/**
 * How to build an item: an optional animation, a scale, the amount, and an optional display name. Immutable — each
 * setter returns a new copy.
 */
public final class ItemOptions {

    /**
     * One shared instance is enough because every setter returns a copy and nothing mutates it.
     * This is scale 1, amount 1, no animation, no name.
     */
    private static final ItemOptions DEFAULTS = new ItemOptions(null, 1, 1, null);

    private final String animation;
    private final float scale;
    private final int amount;
    private final String name;

    /**
     * Values are stored as given, with no range checks on scale or amount.
     */
    private ItemOptions(String animation, float scale, int amount, String name) {
        this.animation = animation;
        this.scale = scale;
        this.amount = amount;
        this.name = name;
    }

    /** Plain item at scale 1, stack of one. */
    public static ItemOptions defaults() {
        return DEFAULTS;
    }

    /** The animation to play, or none. */
    public ItemOptions animation(String animation) {
        // Each setter copies every other field. A new field has to be threaded through all four
        // setters and the constructor calls.
        return new ItemOptions(animation, scale, amount, name);
    }

    /** The item's scale. */
    public ItemOptions scale(float scale) {
        return new ItemOptions(animation, scale, amount, name);
    }

    /** The stack amount. */
    public ItemOptions amount(int amount) {
        return new ItemOptions(animation, scale, amount, name);
    }

    /** The display name. */
    public ItemOptions name(String name) {
        return new ItemOptions(animation, scale, amount, name);
    }

    /** The animation, or null for none. */
    public String animation() {
        return animation;
    }

    /** The scale. */
    public float scale() {
        return scale;
    }

    /** The stack amount. */
    public int amount() {
        return amount;
    }

    /** The display name, or null. */
    public String name() {
        return name;
    }

}
