package ai.resourcepack.engine.core.cosmetic;

import ai.resourcepack.engine.core.armor3d.Armor3dSet;

/// One cosmetic: a decorative [Armor3dSet] a player can put on, into one slot.
///
/// @param id   the cosmetic's namespaced id, such as `rpengine:tophat`
/// @param name the player-facing name
/// @param slot where it is worn: `head`, `back`, or a slot the author
///             named
/// @param set  the part geometry the cosmetic is worn with
public record Cosmetic(String id, String name, String slot, Armor3dSet set) {

    /// The permission that lets a player wear this one cosmetic:
    /// `rpengine.cosmetic.wear.<namespace>.<path>`, with the id's colon
    /// and slashes written as dots.
    public String permission() {
        // For example, `rpengine:hats/top` becomes `rpengine.cosmetic.wear.rpengine.hats.top`, so
        // the path's folders turn into more permission levels.
        return "rpengine.cosmetic.wear." + id.replace(':', '.').replace('/', '.');
    }
}
