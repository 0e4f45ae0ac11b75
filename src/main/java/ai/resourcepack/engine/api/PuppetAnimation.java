package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;

/**
 * A puppet animation.
 *
 * <p>Bone names map to their per-channel keyframe lists; the {@link #root()}
 * channels animate the whole performer.
 */
public final class PuppetAnimation {

    /**
     * Only this outer map is copied; the inner channel maps and keyframe lists stay the caller's
     * own objects.
     */
    private final Map<String, Map<String, List<Keyframe>>> bones;
    private final Map<String, List<Keyframe>> root;
    private final double length;
    private final boolean loop;

    /**
     * @param bones  bone → channel → keyframes, or {@code null} for none
     * @param root   whole-performer channels, or {@code null} when there are none
     * @param length animation length in seconds (a non-finite or non-positive value becomes 0)
     * @param loop   {@code true} to loop
     */
    public PuppetAnimation(Map<String, Map<String, List<Keyframe>>> bones,
                           Map<String, List<Keyframe>> root, double length, boolean loop) {
        // Copying into a LinkedHashMap keeps the caller's bone order, and later changes to the
        // passed map do not reach this animation.
        this.bones = bones == null
                ? java.util.Collections.emptyMap()
                : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(bones));
        // Stays null rather than empty, so root() can tell "no root channels" apart from an empty
        // set of them.
        this.root = root == null ? null : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(root));
        // NaN and infinities fail isFinite; for example -2.5 and NaN both become 0, while 3.0
        // stays 3.0.
        this.length = Double.isFinite(length) && length > 0 ? length : 0;
        this.loop = loop;
    }

    /** Bone → channel → keyframes (unmodifiable; never {@code null}). */
    public Map<String, Map<String, List<Keyframe>>> bones() {
        return bones;
    }

    /** Whole-performer channels, or {@code null} when the animation has none. */
    public Map<String, List<Keyframe>> root() {
        return root;
    }

    /** Length in seconds. */
    public double length() {
        return length;
    }

    /** Whether it loops. */
    public boolean loop() {
        return loop;
    }
}
