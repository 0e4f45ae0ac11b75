package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Wear custom armor sets. Pieces are the vanilla armor slots; wearing a set suits up the slots it provides, and
 * stripping it takes them off again.
 */
public interface Armor {

    /** Whether the feature is switched on. */
    boolean available();

    /** The armor set ids. */
    List<ContentId> ids();

    /** Describes a set. */
    Optional<ArmorInfo> info(ContentId id);

    /** A ready piece. */
    Optional<ItemStack> create(ContentId id, ArmorPiece piece);

    /** Suits the player up in the whole set; the result tells whether it was worn and what it displaced. */
    ArmorResult wear(Player player, ContentId id);

    /** Strips the set off the player. */
    List<ItemStack> strip(Player player);

    /** What they're wearing of it. */
    Map<ArmorPiece, ContentId> wearing(Player player);

}
