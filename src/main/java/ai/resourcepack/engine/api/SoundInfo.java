package ai.resourcepack.engine.api;

/**
 * A named sound effect as the registry describes it ({@link Sounds#info}).
 *
 * @param id     the sound
 * @param event  the sound event the game plays, as the pack's {@code sounds.json} names it
 * @param volume the volume it plays at unless told otherwise
 * @param pitch  the pitch it plays at unless told otherwise
 * @param length how long it runs, in seconds; 0 or less when unknown
 */
public record SoundInfo(ContentId id, String event, float volume, float pitch, double length) {
}
