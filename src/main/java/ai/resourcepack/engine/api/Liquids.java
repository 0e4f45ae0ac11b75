package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The registry of custom fluids.
 */
public interface Liquids {

    /** Liquid ids. */
    Collection<ContentId> ids();

    /** Describes a liquid. */
    Optional<LiquidInfo> info(ContentId id);

    /** The liquid at a location, if it is in one. */
    Optional<LiquidInfo> at(Location at);

    /** The liquid a player is in, if any. */
    Optional<ContentId> of(Player player);

}
