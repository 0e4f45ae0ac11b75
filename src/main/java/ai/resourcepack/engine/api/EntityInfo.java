package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A custom mob as the registry describes it ({@link Mobs#info}): the vanilla body it rides, its stats, its
 * looks, its sounds and animations, its loot, and how it spawns, shoots and shows a boss bar.
 *
 * @param id                  the mob
 * @param type                the vanilla entity type of its body, upper case, like {@code ZOMBIE}
 * @param name                its display name, with colour codes
 * @param nameVisible         whether the name shows without looking at the mob
 * @param silent              whether the body makes no vanilla sounds
 * @param ai                  whether the body keeps its vanilla AI
 * @param tags                scoreboard tags the body gets
 * @param health              max health; 0 or less keeps the vanilla value
 * @param damage              attack damage; 0 or less keeps the vanilla value
 * @param speed               a factor on the vanilla movement speed, 1 for unchanged
 * @param knockbackResistance 0 to 1; 0 keeps the vanilla value
 * @param followRange         blocks; 0 keeps the vanilla value
 * @param height              the hitbox height the body is scaled to; 0 keeps it
 * @param model               the item model it wears
 * @param carrier             the rig it wears through a carrier item, instead of a model
 * @param scale               the model's scale
 * @param turn                the model's turn about the vertical axis, in degrees
 * @param headBone            the bone that follows the head
 * @param glowing             whether the model glows
 * @param hurtFlash           whether the model turns red when hurt
 * @param fireImmune          whether fire and lava spare it
 * @param burns               whether daylight sets it alight
 * @param sounds              sounds by event ({@code ambient}, {@code step}, {@code hurt}, {@code death},
 *                            {@code attack}): a sound id or a vanilla sound key
 * @param animations          the animation each state plays
 * @param drops               what it drops when it has no loot table
 * @param xp                  the experience it drops
 * @param spawning            how it replaces natural spawns
 * @param ranged              how it shoots
 * @param bossBar             its boss bar
 */
public record EntityInfo(ContentId id, String type, Optional<String> name, boolean nameVisible, boolean silent,
                         boolean ai, List<String> tags, double health, double damage, double speed,
                         double knockbackResistance, double followRange, double height, Optional<ContentId> model,
                         Optional<String> carrier, double scale, double turn, Optional<String> headBone,
                         boolean glowing, boolean hurtFlash, boolean fireImmune, boolean burns,
                         Map<String, String> sounds, Map<MobState, String> animations, List<EntityDrop> drops,
                         int xp, Optional<Spawning> spawning, Optional<Ranged> ranged, Optional<BossBar> bossBar) {

    /**
     * Natural spawning: a chance to replace a vanilla spawn, where, and in what groups.
     *
     * @param chance      0 to 1, per vanilla spawn it may replace
     * @param replaces    the vanilla types it replaces, upper case; empty for those of its own kind
     * @param worlds      the worlds it spawns in; empty for all
     * @param biomes      biome patterns ({@code *} for any run of characters); empty for all
     * @param minLight    the lowest block light, inclusive
     * @param maxLight    the highest block light, inclusive
     * @param time        {@code day}, {@code night} or {@code any}
     * @param maxPerChunk how many of it a chunk may hold
     * @param minGroup    the smallest group
     * @param maxGroup    the largest group
     */
    public record Spawning(double chance, List<String> replaces, List<String> worlds, List<String> biomes,
                           int minLight, int maxLight, String time, int maxPerChunk, int minGroup, int maxGroup) {
    }

    /**
     * Shooting at its target.
     *
     * @param projectile {@code arrow}, {@code trident}, {@code snowball}, {@code small_fireball},
     *                   {@code fireball} or {@code wither_skull}
     * @param damage     what a hit deals; 0 or less keeps the vanilla damage
     * @param range      the furthest target, in blocks
     * @param cooldown   seconds between shots
     */
    public record Ranged(String projectile, double damage, double range, double cooldown) {
    }

    /**
     * A boss bar shown to players near the mob.
     *
     * @param color the bar colour, as Bukkit names it ({@code RED})
     * @param style the bar style, as Bukkit names it ({@code SOLID}, {@code SEGMENTED_10})
     * @param range how near a player must be to see it, in blocks
     */
    public record BossBar(String color, String style, double range) {
    }
}
