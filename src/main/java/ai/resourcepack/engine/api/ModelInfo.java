package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

/**
 * A model that a player puts down with its item, read from {@code furniture/} and {@code models/}:
 * how big it is drawn and how big its hitbox is, and what it opens when used, if anything.
 *
 * @param id      the model
 * @param item    the item that places it, and that breaking it gives back
 * @param name    the title of the screen it opens
 * @param scale   how big its display is drawn, 1 as made
 * @param width   its hitbox's width at scale 1, in blocks
 * @param height  its hitbox's height at scale 1, in blocks
 * @param solid   whether its hitbox is kept at least a block in size
 * @param station the crafting station's screen it opens, if it is one
 * @param furnace the furnace it works as, if it is one
 * @param brewer  whether it works as a brewing stand
 * @param screen  the screen art a brewer shows, if any
 */
public record ModelInfo(ContentId id, ContentId item, String name, float scale, float width, float height,
                        boolean solid, Optional<Station> station, Optional<Furnace> furnace, boolean brewer,
                        Optional<ContentId> screen) {

    /** The crafting stations whose screen a model can open. */
    public enum Station {
        CRAFTING_TABLE, ENCHANTING_TABLE, ANVIL, STONECUTTER, SMITHING_TABLE, GRINDSTONE, LOOM, CARTOGRAPHY_TABLE
    }

    /**
     * A model that smelts as a furnace does.
     *
     * @param kind    which furnace's recipes and fuel times it uses
     * @param screen  the screen art shown in place of the title, if any
     * @param effects what it shows and plays while lit
     * @param recipes the recipe keys it may use; empty for every recipe of its kind
     * @param speed   how many times faster than its kind it cooks
     */
    public record Furnace(Kind kind, Optional<ContentId> screen, Effects effects, List<String> recipes, double speed) {

        /** Whose recipes it cooks. */
        public enum Kind { FURNACE, SMOKER, BLAST_FURNACE }

        /** The same furnace with other effects. */
        public Furnace withEffects(Effects effects) {
            return new Furnace(kind, screen, effects, recipes, speed);
        }

        /**
         * What a lit furnace shows and plays.
         *
         * @param particles the particles it gives off, or null for none
         * @param soundOn   whether it plays a sound now and then
         * @param sound     the sound, if not its kind's own
         */
        public record Effects(Particles particles, boolean soundOn, Optional<String> sound) {

            /** The same effects without particles. */
            public Effects withoutParticles() {
                return new Effects(null, soundOn, sound);
            }
        }

        /**
         * Particles given off while lit.
         *
         * @param type       the particle's name
         * @param every      every how many ticks
         * @param count      how many each time
         * @param spread     how far they spread each way, in blocks
         * @param positioned whether they come from the offset below rather than over the top
         * @param right      the offset to the model's right, in blocks
         * @param forward    the offset to its front
         * @param up         the offset up from its base
         */
        public record Particles(String type, int every, int count, double spread, boolean positioned,
                                double right, double forward, double up) {
        }
    }
}
