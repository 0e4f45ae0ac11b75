package ai.resourcepack.engine.api;

/**
 * One drop of a custom mob ({@link EntityInfo#drops}).
 *
 * @param item   an item id or a vanilla material
 * @param min    the fewest dropped
 * @param max    the most dropped
 * @param chance 0 to 1; 1 or more always drops
 */
public record EntityDrop(String item, int min, int max, double chance) {
}
