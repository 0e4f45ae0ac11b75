package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Access to the puppet system.
 */
public interface Puppets {

    /** Whether the puppet system is live. */
    boolean available();

    /**
     * Stores a skin key.
     *
     * @param model    the model id the key belongs to
     * @param keyBytes the skin key bytes
     * @param slim     the skin's signature (slim/classic)
     * @return the key string, or empty when it was not stored
     */
    Optional<String> skin(String model, byte[] keyBytes, boolean slim);

    /**
     * The skin key currently applied to the given puppet, or {@code null}.
     */
    String skinOf(UUID puppetId);

    /**
     * Whether a puppet is ready.
     *
     * @param id the puppet id
     * @return {@code true} when ready
     */
    boolean ready(String id);

    /**
     * Bakes the configured puppets.
     */
    void bake();

    /**
     * Spawns a puppet at a location with the given options.
     *
     * @param at      spawn location
     * @param options immutable configuration; {@code null} fields mean defaults
     */
    Optional<Puppet> spawn(Location at, PuppetOptions options);

    /** Spawned puppets. */
    Collection<Puppet> all();
}
