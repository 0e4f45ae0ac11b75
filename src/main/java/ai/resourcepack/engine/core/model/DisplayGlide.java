package ai.resourcepack.engine.core.model;

import org.bukkit.entity.Display;

/**
 * Sets a display's teleport interpolation, guarded by a check that
 * {@link Display#setTeleportDuration} exists on this API.
 */
public final class DisplayGlide {

    /**
     * Checked once, when the class loads.
     */
    private static final boolean AVAILABLE = available();

    private DisplayGlide() {
    }

    private static boolean available() {
        try {
            Display.class.getMethod("setTeleportDuration", int.class);
            return true;
        } catch (final NoSuchMethodException | RuntimeException e) {
            return false;
        }
    }

    public static boolean supported() {
        return AVAILABLE;
    }

    /** Interpolation length of the next move, in ticks, clamped to 0..59; 0 is instant. */
    public static void set(final Display display, int ticks) {
        // A missing API or a null display makes this a no-op.
        if (!AVAILABLE || display == null) {
            return;
        }
        // Out-of-range lengths are clamped, so 80 becomes 59 and -3 becomes 0.
        ticks = Math.max(0, Math.min(59, ticks));
        // Only write when the value changes.
        if (display.getTeleportDuration() != ticks) {
            display.setTeleportDuration(ticks);
        }
    }
}
