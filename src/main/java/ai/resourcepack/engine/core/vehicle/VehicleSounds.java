package ai.resourcepack.engine.core.vehicle;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.VehicleInfo;
import ai.resourcepack.engine.api.VehicleState;

import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Entity;

/**
 * The one engine sound a vehicle carries, chosen by what its state is doing.
 */
final class VehicleSounds {

    /** The engine sound that should be sounding now, {@code null} for silence. */
    private String playing;
    /** Age of the vehicle at which the sound may be played again. */
    private long nextTick;

    /** Keep the chosen engine sound sounding. */
    void play(Sounds sounds, Entity source, VehicleInfo info, Set<VehicleState> states, long age) {
        if (sounds == null || source == null || info.sounds().isEmpty()) return;
        String wanted = VehicleState.choose(states, info.sounds()).orElse(null);
        if (wanted == null) { playing = null; return; }
        // A changed sound starts now instead of waiting out the old one's length.
        if (!wanted.equals(playing)) { playing = wanted; nextTick = age; }
        if (age < nextTick) return;
        Optional<ContentId> id = ContentId.parse(wanted);
        // An id that does not parse or will not play is not tried again until the wanted sound
        // changes.
        if (id.isEmpty() || !sounds.playFrom(source, id.get())) { nextTick = Long.MAX_VALUE; return; }
        double length = sounds.info(id.get()).map(SoundInfo::length).orElse(0.0);
        // Length times 20 ticks, at least one: 1.5 gives 30. An unknown or zero length plays once
        // and never repeats.
        nextTick = length > 0 ? age + Math.max(1L, Math.round(length * 20.0)) : Long.MAX_VALUE;
    }

    /**
     * The next play treats whatever is wanted as new and starts it at once.
     */
    void forget() { playing = null; }
}
