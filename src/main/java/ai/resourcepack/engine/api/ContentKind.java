/*
 * Lists the kinds of content the engine handles, from items and blocks to cosmetics; the constants
 * carry no fields or methods.
 */
package ai.resourcepack.engine.api;

/**
 * What a piece of content <em>is</em>.
 */
public enum ContentKind {
    ITEM,
    BLOCK,
    FURNITURE,
    MODEL,
    EMOTE,
    SOUND,
    FONT,
    SCREEN,
    HUD,
    DIALOG,
    RECIPE,
    ENTITY,
    LIQUID,
    VEHICLE,
    ARMOR3D,
    OBJECT,
    TEXT_EFFECT,
    VFX,
    MUSIC,
    SKILL,
    DROP_TABLE,
    SPAWNER,
    SCOREBOARD,
    COSMETIC
}
