package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.block.Block;

/**
 * World blocks backed by custom content.
 *
 * <p>
 * A block is {@link #place placed} in its default state and can hold several named states. Read a state with
 * {@link #stateAt(Block)}, set it with {@link #setState(Block, String)} or {@link #setProperty(Block, String, String)}.
 */
public interface Blocks {

    /** Block ids. */
    Collection<ContentId> ids();

    /** Describes a block. */
    Optional<BlockInfo> info(ContentId id);

    /** The block at a world position, if it is one of ours. */
    Optional<BlockInfo> at(Block block);

    /** The content id at a world position, if it is one of ours. */
    default Optional<ContentId> idAt(Block block) {
        return at(block).map(BlockInfo::id);
    }

    /** Whether the block at a position is the given block. */
    default boolean is(Block block, ContentId id) {
        // The null check must come first: a bound method reference on a null id throws before
        // filter runs.
        return id != null && idAt(block).filter(id::equals).isPresent();
    }

    /** The state name at a world position, if it is one of ours. */
    Optional<String> stateAt(Block block);

    /** Places a new block in its default state. */
    boolean place(Block block, ContentId id);

    /** Applies a named state to the block at a position. */
    boolean setState(Block block, String stateName);

    /**
     * Sets one property of the block at a position and reapplies the resulting state. Returns false when the block is
     * not ours or the property or value is missing.
     */
    default boolean setProperty(Block where, String property, String value) {
        var info = at(where);
        var state = stateAt(where);
        // Both lookups run before the checks. Any missing piece gives false without touching the
        // block.
        if (info.isEmpty() || state.isEmpty() || property == null || value == null) return false;
        // The new state name is built from the current state with just this one property replaced.
        return setState(where, info.get().with(state.get(), property, value));
    }

}
