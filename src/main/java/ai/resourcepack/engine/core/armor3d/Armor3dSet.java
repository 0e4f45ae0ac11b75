package ai.resourcepack.engine.core.armor3d;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.EquipmentSlot;

/**
 * One 3D armour set: the pieces it fills, each with the item it is and the parts shown on the
 * wearer's bones.
 *
 * @param id              {@code namespace:key} for a set this engine's content authored, a bare
 *                        name for a pushed one
 * @param name            the display name, or null
 * @param pieces          what each piece is, by piece
 * @param shaderProtocols the inclusive protocol windows whose clients draw the shader art
 * @param modelPrefix     what the set's model refs resolve to, such as {@code ns:armor3d/knight/}
 */
public record Armor3dSet(String id, String name, Map<Piece, Worn> pieces, List<int[]> shaderProtocols,
                         String modelPrefix) {

    /** The pieces, in the order of the armour slots from head to feet. */
    public enum Piece {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Piece(EquipmentSlot slot) {
            this.slot = slot;
        }

        /** The equipment slot the piece is worn in. */
        public EquipmentSlot slot() {
            return slot;
        }

        /** The piece's name in file names and model refs: {@code helmet}, {@code chestplate}... */
        public String wire() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * One piece of a set.
     *
     * @param item      the model ref of the item the piece is
     * @param parts     the displays shown on the wearer's bones
     * @param equipment the equipment asset the client's shaders draw it with, or null
     */
    public record Worn(Piece piece, String item, List<Part> parts, String equipment) {
    }

    /**
     * One display on a bone: its model ref, where it turns (model pixels), its turn in degrees
     * (null for none) and how far its model was shrunk to fit.
     */
    public record Part(String bone, String model, float[] pivot, float[] rotation, float scale) {
    }

    /** Whether this engine's own content authored the set: its id is qualified. */
    public boolean authored() {
        return id.indexOf(':') > 0;
    }

    /** The piece, or empty when the set has none for that slot. */
    public Optional<Worn> piece(Piece piece) {
        return Optional.ofNullable(pieces.get(piece));
    }

    /**
     * The item model a ref names. The baker writes {@code armor3d:<id>/<name>}, which lies under
     * the prefix: {@code armor3d:ns:knight/chestplate} becomes {@code ns:armor3d/knight/chestplate}.
     * Any other ref is taken as written.
     */
    public String model(String ref) {
        String own = "armor3d:" + id + "/";
        return modelPrefix != null && ref.startsWith(own) ? modelPrefix + ref.substring(own.length()) : ref;
    }
}
