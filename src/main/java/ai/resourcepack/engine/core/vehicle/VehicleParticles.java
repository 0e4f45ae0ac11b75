package ai.resourcepack.engine.core.vehicle;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Particle;

/**
 * The game's particles by the names content writes for them: {@code flame}, {@code minecraft:flame}
 * or {@code FLAME}.
 */
public final class VehicleParticles {

    private final Logger logger;
    /** Names already reported as unknown, so each is reported once. */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public VehicleParticles(Logger logger) {
        this.logger = logger;
    }

    /** The particle a name stands for; null, reported once, when the game has none by that name. */
    public Particle resolve(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return Particle.valueOf(key);
        } catch (IllegalArgumentException unknown) {
            if (reported.add(name)) {
                logger.warning("There is no particle called " + name + ", so none is shown.");
            }
            return null;
        }
    }
}
