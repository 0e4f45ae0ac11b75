package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.EntityInfo;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.WaterMob;

/**
 * The pure gate for custom spawns: should this spawn reach the engine, and what does it count as.
 *
 * <p>Everything here takes plain values, so it can be tested without a server.
 */
final class SpawnRules {

    /**
     * The kind of mob a type makes, read off its own class: "monster", "water", "animal", "ambient", or
     * "other".
     */
    static String kind(Class<?> type) {
        // Checks run in this order: a type that is both Enemy and WaterMob counts as "monster".
        if (Enemy.class.isAssignableFrom(type)) {
            return "monster";
        }
        if (WaterMob.class.isAssignableFrom(type)) {
            return "water";
        }
        if (Animals.class.isAssignableFrom(type)) {
            return "animal";
        }
        if (Ambient.class.isAssignableFrom(type)) {
            return "ambient";
        }
        return "other";
    }

    static final String OTHER = "other";

    /**
     * Does a family entry want to take this spawn off vanilla?
     *
     * <p>With an explicit {@code replaces:} it is exactly that list of type names, and nothing else. Without
     * one, the default is the <em>family's own kind</em>. An entry whose own kind is {@code other} replaces
     * nothing without an explicit list.
     *
     * @param type   what vanilla is spawning, e.g. "ZOMBIE".
     * @param kind   what {@link #kind(Class)} made of it: "monster", "animal", "water", "ambient", "other".
     * @param ownKind the kind of this entry's own mob type, likewise, or {@code other} if it cannot be known
     *                here.
     */
    static boolean replaces(EntityInfo.Spawning rules, String type, String kind, String ownKind) {
        if (!rules.replaces().isEmpty()) {
            // Exact equality against the upper-cased type name, so the list is case-sensitive on
            // its side.
            return rules.replaces().contains(type.toUpperCase(Locale.ROOT));
        }
        // With ownKind "other", this is false even when the vanilla kind is also "other".
        return !OTHER.equals(ownKind) && ownKind.equals(kind);
    }

    // Vanilla's clock runs 0 to 24000 ticks a day; night spans dusk to dawn.
    static final long DUSK = 12_300L;
    /**
     * Night is the half-open range [12300, 23850).
     */
    static final long DAWN = 23_850L;

    /**
     * The where-says-no half: world, biome, light, time of day.
     *
     * <p>Each condition is only applied if it was written: an empty {@code worlds} means every world.
     *
     * @param world world name.
     * @param biome biome name, or {@code null} if the platform cannot say.
     * @param light the block's light level.
     * @param time  the world's time of day.
     */
    static boolean where(EntityInfo.Spawning rules, String world, String biome, int light, long time) {
        // World names match without regard to case.
        if (!rules.worlds().isEmpty() && rules.worlds().stream().noneMatch(w -> w.equalsIgnoreCase(world))) {
            return false;
        }
        if (!rules.biomes().isEmpty()) {
            // A null biome becomes "", which only an all-star pattern such as "*" admits. The
            // biome is lower-cased but patterns are not, so a pattern with capitals never matches.
            String bare = biome == null ? "" : biome.toLowerCase(Locale.ROOT);
            if (rules.biomes().stream().noneMatch(pattern -> glob(pattern, bare))) {
                return false;
            }
        }
        // Both light bounds are inclusive.
        if (light < rules.minLight() || light > rules.maxLight()) {
            return false;
        }
        // A floor modulo, so negative times wrap: -1000 gives 23000, and 30000 gives 6000.
        long day = ((time % 24_000L) + 24_000L) % 24_000L;
        boolean night = day >= DUSK && day < DAWN;
        return switch (rules.time()) {
            case "day" -> !night;
            case "night" -> night;
            // Any other value of time, including a misspelling, allows every hour.
            default -> true;
        };
    }

    /**
     * A shell-style pattern, so {@code minecraft:*_forest} is writable without a regex. Only {@code *} is
     * special; everything else is literal, so patterns stay valid for biomes that contain characters regex
     * treats as syntax. A pattern without a namespace ({@code *_forest}) matches the biome's path in any
     * namespace.
     */
    static boolean glob(String pattern, String text) {
        if (pattern.indexOf(':') < 0) text = text.substring(text.indexOf(':') + 1);
        if (pattern.indexOf('*') < 0) {
            return pattern.equals(text);
        }
        // The -1 limit keeps trailing empty pieces. "a*" becomes ["a", ""], which yields a regex
        // ending in ".*".
        String[] pieces = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(pieces[i]));
        }
        // matches() must cover the whole string, so "*_forest" does not match "x_forest_edge".
        return text.matches(regex.toString());
    }

    private SpawnRules() {
    }
}
