package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Worn cosmetic pieces, selected per player and filed by slot.
 */
public interface Cosmetics {

    /**
     * Whether cosmetics are running on this server.
     */
    boolean available();

    /**
     * The id of every piece.
     */
    List<ContentId> ids();

    /**
     * A piece's catalogue entry; empty for an unknown id.
     */
    Optional<CosmeticInfo> info(ContentId id);

    /**
     * Wears the piece. {@code false} when it was not worn.
     */
    boolean wear(Player player, ContentId id);

    /**
     * Removes whatever is worn in the slot; empty when nothing was worn there.
     */
    Optional<ContentId> remove(Player player, String slot);

    /**
     * Removes every worn piece.
     *
     * @return the removed ids
     */
    List<ContentId> clear(Player player);

    /**
     * Each occupied slot to its worn piece.
     */
    Map<String, ContentId> wearing(Player player);

    /**
     * Whether this player may wear this piece.
     */
    boolean mayWear(Player player, ContentId id);
}
