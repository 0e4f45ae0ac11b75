package ai.resourcepack.engine.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired during the pack build once the rigs have been built into the pack.
 */
public final class RigPackBuildEvent extends Event {

    /**
     * The same static list backs getHandlers() and getHandlerList(), as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int rigs;
    private final boolean separate;
    private final boolean alone;

    /**
     * Plain values with no checks. Not Cancellable, so listeners can only read the build outcome.
     */
    public RigPackBuildEvent(final int rigs, final boolean separate, final boolean alone) {
        this.rigs = rigs;
        this.separate = separate;
        this.alone = alone;
    }

    /** @return the number of rigs */
    public int rigs() {
        return this.rigs;
    }

    /**
     * Whether the rigs also got a separate pack.
     *
     * @return the resulting value
     */
    public boolean separate() {
        return this.separate;
    }

    /**
     * Whether the pack holds nothing but rigs.
     *
     * @return the resulting value
     */
    public boolean alone() {
        return this.alone;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
