package ai.resourcepack.engine.core.version;

import ai.resourcepack.engine.api.Feature;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the running server supports, decided once from its Minecraft version.
 */
public final class Compatibility {

    /** The leading {@code 1.21.4} of a version such as {@code 1.21.4-R0.1-SNAPSHOT}. */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private final Set<Feature> features = EnumSet.noneOf(Feature.class);

    /**
     * The features of a Minecraft or Bukkit version ({@code Server.getBukkitVersion()}); text
     * that names no version has none of them.
     */
    public Compatibility(String version) {
        Matcher matcher = VERSION.matcher(version == null ? "" : version);
        if (!matcher.lookingAt()) {
            return;
        }
        int minor = Integer.parseInt(matcher.group(2));
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        // Minecraft 1.20.2 seats passengers higher on what carries them.
        if (minor > 20 || minor == 20 && patch >= 2) {
            features.add(Feature.MODERN_PASSENGER_OFFSET);
        }
        // Minecraft 1.20.3 lets the sidebar hide its scores.
        if (minor > 20 || minor == 20 && patch >= 3) {
            features.add(Feature.HIDDEN_SCORES);
        }
        // Minecraft 1.21.4 gives items the custom model data component.
        if (minor > 21 || minor == 21 && patch >= 4) {
            features.add(Feature.CUSTOM_MODEL_DATA_COMPONENT);
        }
    }

    /** Whether this server has the feature. */
    public boolean has(Feature feature) {
        return features.contains(feature);
    }
}
