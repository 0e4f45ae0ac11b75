package ai.resourcepack.engine.core.bedrock;

/**
 * Identifiers and animation ids for the studio pool's mobs, under the
 * {@code rpai} namespace.
 */
final class StudioMobNames {

    static final int POOL = 200;

    private StudioMobNames() {
    }

    /** The mob's identifier for a slot. */
    static String mobIdentifier(int slot) {
        // Slot 7 gives "rpai:mob_7".
        return "rpai:mob_" + slot;
    }

    /** The full animation id a clip resolves to on the viewer's pack. */
    static String animationId(String modelId, String animation) {
        // Both parts pass through BedrockGeometry.sanitize, giving animation.rpai.<model>.<clip>.
        // These ids must match the ones in the studio pack.
        return "animation.rpai." + BedrockGeometry.sanitize(modelId)
                + "." + BedrockGeometry.sanitize(animation);
    }

    /** The rest animation played when no clip is set. */
    static String restAnimation(String modelId) {
        return "animation.rpai." + BedrockGeometry.sanitize(modelId) + ".rest";
    }

}
