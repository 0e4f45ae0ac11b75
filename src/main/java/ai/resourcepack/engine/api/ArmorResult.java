package ai.resourcepack.engine.api;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * What a {@link Armor#wear} call did. {@link #worn()} is true only for {@link Reason#WORN}.
 */
public final class ArmorResult {

    /** The outcome of a wear attempt. */
    public enum Reason {
        /** The set is now on the player. */
        WORN,
        /** The set id isn't defined. */
        UNKNOWN_SET,
        /** Wearing isn't supported. */
        UNSUPPORTED
    }

    private final Reason reason;
    private final List<ItemStack> displaced;

    private ArmorResult(Reason reason, List<ItemStack> displaced) {
        this.reason = reason;
        this.displaced = displaced;
    }

    /** Bundles an outcome with the items the wear pushed out (empty when none). */
    public static ArmorResult of(Reason reason, List<ItemStack> displaced) {
        // A null list becomes an empty one. List.copyOf detaches the result from the caller's list
        // and throws on null elements.
        return new ArmorResult(reason, displaced == null ? List.of() : List.copyOf(displaced));
    }

    /** What happened. */
    public Reason reason() { return reason; }

    /** Whether the set is now on the player. */
    public boolean worn() { return reason == Reason.WORN; }

    /** The items the wear pushed out of the slots. */
    public List<ItemStack> displaced() { return displaced; }

    @Override
    public String toString() {
        // Only the count of displaced items is printed, not the items.
        return "ArmorResult[" + reason + ", displaced " + displaced.size() + "]";
    }
}
