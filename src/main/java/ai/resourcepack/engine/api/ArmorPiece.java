package ai.resourcepack.engine.api;

/** The armour slots a set can fill, head to feet. */
public enum ArmorPiece {
    HELMET,
    CHESTPLATE,
    LEGGINGS,
    BOOTS
}
