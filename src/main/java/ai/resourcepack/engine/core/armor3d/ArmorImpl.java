/*
 * Converts between the API's ContentId and ArmorPiece and the catalogue's string set ids and
 * Armor3dSet.Piece constants. Lookups pass the id's string form to the catalogue, and pieces
 * convert by enum constant name. Item stacks are built by Armor3dItems, and equipment is changed
 * or read through Wardrobe. The availability flag is fixed at construction.
 */
package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.api.Armor;
import ai.resourcepack.engine.api.ArmorInfo;
import ai.resourcepack.engine.api.ArmorPiece;
import ai.resourcepack.engine.api.ArmorResult;
import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The {@link Armor} facade over the catalogue, the item factory and the
 * {@link Wardrobe}. Creating and wearing pieces require {@code available};
 * listing, lookup, stripping and reading what a player wears do not.
 */
public final class ArmorImpl implements Armor {

    private final Armor3dCatalogue sets;
    private final Armor3dItems items;
    private final Wardrobe wardrobe;
    private final boolean available;

    public ArmorImpl(Armor3dCatalogue sets, Armor3dItems items, Wardrobe wardrobe, boolean available) {
        this.sets = sets;
        this.items = items;
        this.wardrobe = wardrobe;
        this.available = available;
    }

    /** Whether 3D armour can be handed out and worn. */
    @Override
    public boolean available() {
        return available;
    }

    @Override
    public List<ContentId> ids() {
        // Sets whose catalogue label does not parse as a ContentId are skipped, so this list can
        // be shorter than the catalogue.
        List<ContentId> ids = new ArrayList<>();
        for (Armor3dSet set : sets.all().values()) {
            idOf(set).ifPresent(ids::add);
        }
        return List.copyOf(ids);
    }

    @Override
    public Optional<ArmorInfo> info(ContentId id) {
        Armor3dSet set = find(id);
        if (set == null) {
            return Optional.empty();
        }
        Set<ArmorPiece> pieces = EnumSet.noneOf(ArmorPiece.class);
        for (Armor3dSet.Piece slot : set.pieces().keySet()) {
            pieces.add(toApi(slot));
        }
        // The last argument is the negation of the set's authored flag.
        return Optional.of(ArmorInfo.of(id, set.name(), pieces, !set.authored()));
    }

    @Override
    public Optional<ItemStack> create(ContentId id, ArmorPiece piece) {
        Armor3dSet set = find(id);
        // A known set that lacks the requested piece also yields empty, through the Optional from
        // set.piece.
        if (!available || set == null || piece == null) {
            return Optional.empty();
        }
        return set.piece(fromApi(piece)).map(worn -> items.piece(set, worn));
    }

    @Override
    public ArmorResult wear(Player player, ContentId id) {
        Armor3dSet set = find(id);
        // The unknown-set check runs before the availability check, so an unknown id reports
        // UNKNOWN_SET even when armour is unavailable.
        if (player == null || set == null) {
            return ArmorResult.of(ArmorResult.Reason.UNKNOWN_SET, List.of());
        }
        if (!available) {
            return ArmorResult.of(ArmorResult.Reason.UNSUPPORTED, List.of());
        }
        // The list holds copies of the ordinary armour the wardrobe moved out of the slots.
        return ArmorResult.of(ArmorResult.Reason.WORN, wardrobe.wear(player, set));
    }

    @Override
    public List<ItemStack> strip(Player player) {
        return player == null ? List.of() : wardrobe.strip(player);
    }

    @Override
    public Map<ArmorPiece, ContentId> wearing(Player player) {
        // The map is mutable, and it stays empty for a null player or a player without equipment.
        Map<ArmorPiece, ContentId> out = new EnumMap<>(ArmorPiece.class);
        if (player == null) {
            return out;
        }
        for (Map.Entry<Armor3dSet.Piece, String> entry : wardrobe.wearing(player).entrySet()) {
            // Each set id goes through the catalogue label and is then parsed; entries whose label
            // does not parse are left out.
            ContentId.parse(Armor3dCatalogue.label(entry.getValue()))
                .ifPresent(id -> out.put(toApi(entry.getKey()), id));
        }
        return out;
    }

    private Armor3dSet find(ContentId id) {
        // The catalogue is keyed by the ContentId's string form; a null id counts as unknown.
        return id == null ? null : sets.find(id.toString());
    }

    private static Optional<ContentId> idOf(Armor3dSet set) {
        return ContentId.parse(Armor3dCatalogue.label(set));
    }

    /** Same names on both sides: the conversion goes by enum constant name. */
    static ArmorPiece toApi(Armor3dSet.Piece piece) {
        // valueOf throws IllegalArgumentException if a constant has no same-named counterpart.
        return ArmorPiece.valueOf(piece.name());
    }

    /**
     * A null piece throws here, which is why create checks for null first.
     */
    static Armor3dSet.Piece fromApi(ArmorPiece piece) {
        return Armor3dSet.Piece.valueOf(piece.name());
    }
}
