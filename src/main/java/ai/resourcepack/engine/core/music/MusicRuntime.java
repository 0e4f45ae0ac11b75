package ai.resourcepack.engine.core.music;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Music;
import ai.resourcepack.engine.api.MusicInfo;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.hook.WorldGuardHook;
import ai.resourcepack.engine.core.sound.SoundsImpl;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Put music where it belongs, and keep it playing for as long as that is true.
 *
 * <p>One server-wide repeating task evaluates every player, each on its own region via
 * {@link Regions.Fanout}.
 *
 * <p>Everything a player is hearing lives in a {@link Playback}, which decides when the next track plays.
 *
 * <p>Vanilla music is stopped while music that does not allow it plays.
 */
public final class MusicRuntime implements Music, Listener {

    /** Ticks between sweeps that stop vanilla music during a track. */
    private static final long VANILLA_SWEEP = 200L;

    /** How often, in ticks, the world is looked at for what each player should be hearing. */
    private static final long PERIOD = 10L;

    /**
     * Every {@code music.*} sound name to stop, for when the registry has no answer.
     */
    private static final List<String> VANILLA_FALLBACK = List.of(
            "music.creative",
            "music.credits",
            "music.dragon",
            "music.end",
            "music.game",
            "music.menu",
            "music.under_water",
            "music.nether.basalt_deltas",
            "music.nether.crimson_forest",
            "music.nether.nether_wastes",
            "music.nether.soul_sand_valley",
            "music.nether.warped_forest",
            "music.overworld.deep_dark",
            "music.overworld.dripstone_caves",
            "music.overworld.grove",
            "music.overworld.jagged_peaks",
            "music.overworld.lush_caves",
            "music.overworld.swamp",
            "music.overworld.forest",
            "music.overworld.old_growth_taiga",
            "music.overworld.meadow",
            "music.overworld.cherry_grove",
            "music.overworld.frozen_peaks",
            "music.overworld.snowy_slopes",
            "music.overworld.stony_peaks",
            "music.overworld.flower_forest",
            "music.overworld.desert",
            "music.overworld.badlands",
            "music.overworld.jungle",
            "music.overworld.sparse_jungle",
            "music.overworld.bamboo_jungle"
    );

    private final Plugin plugin;
    private final SoundsImpl sounds;
    private final Random random = new Random();

    /**
     * The map is only ever replaced whole, never changed in place. It is volatile, so every reader
     * sees the newest one.
     */
    private volatile Map<ContentId, MusicInfo> music = Map.of();
    private Map<ContentId, MusicPlace> places = Map.of();
    /**
     * True only when some place names regions and WorldGuard was loaded at the last reload.
     */
    private boolean anyRegions;

    /** Who is hearing what. */
    private final Map<UUID, Playback> playing = new ConcurrentHashMap<>();
    /** Music started for a player by {@link #play}, overriding places until stopped. */
    private final Map<UUID, ContentId> started = new ConcurrentHashMap<>();
    /** Place music that {@link #stop} silenced, silent while the player stays under it. */
    private final Map<UUID, ContentId> hushed = new ConcurrentHashMap<>();

    /**
     * Filled on first use and kept across reloads.
     */
    private List<String> vanillaMusic;
    private Tasks.Handle task;
    private Regions.Fanout<Player> ticking;
    /** The clock, counted in server ticks by this runtime's own task. */
    private volatile long now;

    public MusicRuntime(final Plugin plugin, final SoundsImpl sounds) {
        this.plugin = plugin;
        this.sounds = sounds;
    }

    /** The pack reloaded: who heard what, stopped. */
    public void replace(final MusicDefinitions.Result loaded) {
        //   The people still on: silence theirs before the music that was playing it goes.
        for (final Map.Entry<UUID, Playback> entry : playing.entrySet()) {
            final Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                // Passing no music means silencing never triggers a vanilla sweep.
                apply(player, null, entry.getValue().silence());
            }
        }
        // After a reload, every player's music is rebuilt from the new places on the next tick.
        playing.clear();
        this.music = loaded == null ? Map.of() : loaded.music();
        this.places = loaded == null ? Map.of() : loaded.places();
        // Checked once per reload. WorldGuard loading afterwards is not noticed until the next
        // reload.
        this.anyRegions = places.values().stream()
                .anyMatch(place -> !place.regions().isEmpty())
                && Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        //   A force-play of music a reload removed has nothing to play anymore.
        started.values().removeIf(id -> !music.containsKey(id));
        // Music a player stopped in a place plays again after a reload.
        hushed.clear();
        // The task starts the first time there is music and keeps running through empty reloads;
        // only shutdown cancels it.
        if (task == null && !music.isEmpty()) {
            ticking = new Regions.Fanout<>(plugin);
            task = Tasks.globalTimer(plugin, this::tick, PERIOD, PERIOD);
        }
    }

    /**
     * Stop everything: cancel the task and silence every player.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (ticking != null) {
            ticking.clear();
        }
        //   An empty reload silences everyone through the code that already exists.
        replace(null);
    }

    @Override
    public Collection<ContentId> ids() {
        final List<ContentId> sorted = new ArrayList<>(music.keySet());
        sorted.sort(ContentId::compareTo);
        return List.copyOf(sorted);
    }

    @Override
    public Optional<MusicInfo> info(final ContentId id) {
        return id == null ? Optional.empty() : Optional.ofNullable(music.get(id));
    }

    @Override
    public boolean play(final Player player, final ContentId id) {
        final MusicInfo info = id == null ? null : music.get(id);
        if (player == null || info == null) {
            return false;
        }
        //   Started music overrides whatever the player's place would play.
        started.put(player.getUniqueId(), id);
        final Playback playback = playback(player);
        // Silencing sets the playback's music to null, so the advance below always starts from the
        // top, even when this music was already playing.
        apply(player, null, playback.silence());
        apply(player, info, playback.advance(info, now, this::length, random));
        return true;
    }

    @Override
    public void stop(final Player player) {
        if (player == null) {
            return;
        }
        final UUID id = player.getUniqueId();
        // Ending started music does not hush the place, so place music under the player resumes on
        // the next tick.
        if (started.remove(id) == null) {
            //   Place music would start again on the next tick, so it is remembered as hushed.
            final MusicInfo here = placeMusic(player);
            if (here != null) {
                hushed.put(id, here.id());
            }
        }
        // The emptied playback stays in the map until the next tick finds nothing wanted and
        // removes it.
        final Playback playback = playing.get(id);
        if (playback != null) {
            apply(player, null, playback.silence());
        }
    }

    @Override
    public boolean skip(final Player player) {
        final Playback playback = player == null ? null : playing.get(player.getUniqueId());
        if (playback == null || playback.music() == null) {
            return false;
        }
        final MusicInfo music = playback.music();
        // The current music is passed along so a music without vanilla still gets vanilla stopped
        // before the next track.
        apply(player, music, playback.skip(now, this::length, random));
        return true;
    }

    @Override
    public Optional<ContentId> playing(final Player player) {
        final Playback playback = player == null ? null : playing.get(player.getUniqueId());
        return playback == null || playback.music() == null
                ? Optional.empty()
                : Optional.of(playback.music().id());
    }

    @Override
    public Optional<ContentId> track(final Player player) {
        final Playback playback = player == null ? null : playing.get(player.getUniqueId());
        return playback == null ? Optional.empty() : Optional.ofNullable(playback.track());
    }

    /** Forget everything about a player who left. */
    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final UUID id = event.getPlayer().getUniqueId();
        // No sounds are stopped: the player is leaving.
        playing.remove(id);
        started.remove(id);
        hushed.remove(id);
    }

    private void tick() {
        // The clock moves even on idle ticks, so "due" times set earlier still come.
        now += PERIOD;
        if (music.isEmpty() && playing.isEmpty()) {
            return;
        }
        // With PERIOD 10 and VANILLA_SWEEP 200, every 20th run sweeps, once per 10 seconds. A
        // sweep period that is not a multiple of PERIOD would only line up at their common
        // multiple.
        final boolean sweep = now % VANILLA_SWEEP == 0L;
        for (final Player player : Bukkit.getOnlinePlayers()) {
            ticking.on(player, player, p -> tick(p, sweep));
        }
    }

    private void tick(final Player player, final boolean sweep) {
        final MusicInfo wanted = wanted(player);
        final Playback playback = playing.get(player.getUniqueId());
        // Players with nothing wanted and nothing playing get no Playback created.
        if (wanted == null && playback == null) {
            return;
        }
        final Playback hearing = playback(player);
        apply(player, wanted, hearing.advance(wanted, now, this::length, random));
        if (hearing.music() == null) {
            // The music is left non-null only when wanted was non-null, so the wanted.vanilla()
            // call below never sees null.
            playing.remove(player.getUniqueId());
        } else if (sweep && !wanted.vanilla() && hearing.track() != null) {
            //   Vanilla music may have started since the track began; stop it again.
            hushVanilla(player);
        }
    }

    /** What {@code player} should be hearing, if anything: started music, else the best place they're in. */
    private MusicInfo wanted(final Player player) {
        final UUID id = player.getUniqueId();
        final ContentId forced = started.get(id);
        if (forced != null) {
            // Null when the started music is gone; reloads remove such entries.
            return music.get(forced);
        }
        final MusicInfo here = placeMusic(player);
        final ContentId quiet = hushed.get(id);
        if (quiet != null) {
            if (here == null || !here.id().equals(quiet)) {
                //   The place has changed or ended: the player stopped one place's music, not the next
                //   one's.
                hushed.remove(id);
                return here;
            }
            // Still under the music they stopped, so they stay silent.
            return null;
        }
        return here;
    }

    /** The highest-priority place music under {@code player}, if it is in one at all. */
    private MusicInfo placeMusic(final Player player) {
        final Location at = player.getLocation();
        if (at.getWorld() == null) {
            return null;
        }
        final String world = at.getWorld().getName();
        //   The regions the player is standing in, found once and not once per place, and not at all
        //   when no place names regions or WorldGuard is missing.
        final Set<String> regions = anyRegions ? WorldGuardHook.regionsAt(at) : Set.of();
        MusicInfo best = null;
        for (final Map.Entry<ContentId, MusicPlace> entry : places.entrySet()) {
            final MusicInfo candidate = music.get(entry.getKey());
            if (candidate == null || !entry.getValue().contains(world, at.getX(), at.getY(), at.getZ(), regions)) {
                continue;
            }
            // A tie in priority goes to the smaller id, so the choice does not depend on map
            // order.
            if (best == null || candidate.priority() > best.priority()
                    || candidate.priority() == best.priority() && candidate.id().compareTo(best.id()) < 0) {
                best = candidate;
            }
        }
        return best;
    }

    private Playback playback(final Player player) {
        return playing.computeIfAbsent(player.getUniqueId(), id -> new Playback());
    }

    private double length(final ContentId id) {
        // An unknown sound reads as length -1, which Playback skips.
        return sounds.info(id).map(SoundInfo::length).orElse(-1d);
    }

    private void apply(final Player player, final MusicInfo music, final Playback.Step step) {
        // The old track is stopped before the new one starts, as Step orders them.
        if (step.stop() != null) {
            sounds.stop(player, step.stop());
        }
        if (step.play() == null) {
            return;
        }
        // Vanilla music is stopped before the track starts, so the two do not overlap.
        if (music != null && !music.vanilla()) {
            hushVanilla(player);
        }
        sounds.playFollowing(player, step.play());
    }

    /**
     * Stop the vanilla music from sounding over this, by stopping every {@code music.*} sound.
     */
    private void hushVanilla(final Player player) {
        for (final String name : vanillaMusic()) {
            player.stopSound(name);
        }
    }

    private List<String> vanillaMusic() {
        if (vanillaMusic != null) {
            return vanillaMusic;
        }
        final List<String> found = new ArrayList<>();
        try {
            for (final Object sound : Registry.SOUNDS) {
                final NamespacedKey key = ((Keyed) sound).getKey();
                if ("minecraft".equals(key.getNamespace()) && key.getKey().startsWith("music.")) {
                    found.add(key.getKey());
                }
            }
        } catch (final RuntimeException | LinkageError e) {
            // A partial scan is discarded, and the fixed list is used instead.
            found.clear();
        }
        // A scan that found nothing also falls back to the fixed list.
        vanillaMusic = found.isEmpty() ? VANILLA_FALLBACK : List.copyOf(found);
        return vanillaMusic;
    }
}
