package ai.resourcepack.engine.core.sound;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.api.Sounds;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;

/** Plays a sound named by text at a place: one of the named sounds, or else a sound key of the game. */
public final class SoundAt {

    private SoundAt() {
    }

    /**
     * Plays {@code key} where everybody near can hear it. A key that is a known sound's id plays that
     * sound's event; any other key, or any key while there are no sounds, is played as written.
     */
    public static void play(Sounds sounds, Location at, String key, SoundCategory category, float volume, float pitch) {
        World world = at == null ? null : at.getWorld();
        if (world == null) {
            return;
        }
        String event = sounds == null ? key : ContentId.parse(key).flatMap(sounds::info).map(SoundInfo::event).orElse(key);
        world.playSound(at, event, category, volume, pitch);
    }
}
