package ai.resourcepack.engine.api;

import org.bukkit.Location;

/**
 * A <em>looping</em> particle effect in progress, from where it started
 * playing until it stops.
 *
 * @see VfxOptions
 */
public interface VfxPlay {

    /** @return the played effect id */
    ContentId id();

    /** @return the spawn location */
    Location location();

    /** @return whether this effect is still playing */
    boolean running();

    /** Stop immediately. */
    void stop();

    /** Stop <em>looping</em> but let the current particles fade out — no hard cut. */
    void finish();

    /** @return the options it was started with */
    VfxOptions options();

    /** @return how long it has been playing, in ticks */
    long age();

    /** @return how many passes fired so far */
    int passes();
}
