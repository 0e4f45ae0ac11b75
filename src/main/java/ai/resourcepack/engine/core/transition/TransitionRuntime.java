/*
 * Implements the transitions API by resolving entries from the catalogue and running each request
 * as a per-player `Play` that moves STARTING → IN → HOLD → OUT → DONE. The `playing` map holds at
 * most one play per player UUID, and starting a new one ends the old. Each phase schedules its
 * successor through one `step` handle, while HOLD also runs a `refresh` timer. Ending a play
 * cancels both. Phase changes happen under the play's monitor, but titles, sounds and the covered
 * callback run outside it. Quits and `stopAll` end plays without resetting titles.
 */
package ai.resourcepack.engine.core.transition;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.TransitionInfo;
import ai.resourcepack.engine.api.TransitionPlay;
import ai.resourcepack.engine.api.Transitions;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.logging.Level;

import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/// Plays transitions over real players.
///
/// A transition is a title that fades in, holds, and fades out. The hold can
/// last a fixed time, end at once, or last until released. While it holds, the
/// cover is re-sent so its stay never runs out.
public final class TransitionRuntime implements Transitions, Listener {

    /// How often the cover is re-sent while it holds.
    static final int REFRESH_TICKS = 40;

    /// What the cover is told to stay, longer than the refresh interval so it is
    /// re-sent before it runs out.
    static final int REFRESH_STAY = REFRESH_TICKS * 3;

    private final Plugin plugin;
    private final TransitionCatalogue catalogue;
    /**
     * Optional permission check. When it is null, any catalogued transition may play.
     */
    private final BiPredicate<Player, ContentId> holds;
    /**
     * Plays remove themselves with the two-argument remove, so an ended play cannot evict the one
     * that replaced it.
     */
    private final Map<UUID, Play> playing = new ConcurrentHashMap<>();

    public TransitionRuntime(Plugin plugin, TransitionCatalogue catalogue,
                             BiPredicate<Player, ContentId> holds) {
        this.plugin = plugin;
        this.catalogue = catalogue;
        this.holds = holds;
    }

    @Override
    public List<ContentId> ids() {
        return catalogue.ids();
    }

    @Override
    public Optional<TransitionInfo> info(ContentId id) {
        return catalogue.entry(id).map(TransitionEntry::info);
    }

    @Override
    public Optional<TransitionInfo> find(String name) {
        return catalogue.find(name).map(TransitionEntry::info);
    }

    @Override
    public boolean canPlay(Player player, ContentId id) {
        // Requires a known id and, when `holds` is set, its approval.
        return player != null && id != null && catalogue.entry(id).isPresent()
                && (holds == null || holds.test(player, id));
    }

    @Override
    public Optional<TransitionPlay> play(Player player, ContentId id, Runnable whenCovered) {
        return catalogue.entry(id)
                .flatMap(entry -> start(player, entry, entry.info().holdTicks(), whenCovered));
    }

    @Override
    public Optional<TransitionPlay> play(Player player, ContentId id, int holdTicks, Runnable whenCovered) {
        // A negative hold is clamped to 0, and a hold of 0 makes `covered` leave at once with no
        // timers.
        return catalogue.entry(id)
                .flatMap(entry -> start(player, entry, Math.max(0, holdTicks), whenCovered));
    }

    @Override
    public Optional<TransitionPlay> cover(Player player, ContentId id, Runnable whenCovered) {
        // -1 means hold until released: the refresh timer runs but no leave is scheduled.
        return catalogue.entry(id).flatMap(entry -> start(player, entry, -1, whenCovered));
    }

    @Override
    public Optional<TransitionPlay> playing(Player player) {
        return player == null ? Optional.empty() : Optional.ofNullable(playing.get(player.getUniqueId()));
    }

    @Override
    public boolean stop(Player player) {
        Play play;
        // The assignment inside the condition runs only for a non-null player.
        if (player == null || (play = playing.get(player.getUniqueId())) == null) {
            return false;
        }
        // `cancel` ends with clear=true, so the player's title is reset too.
        play.cancel();
        return true;
    }

    /// End every running transition, for unload.
    public void stopAll() {
        // The copy gives a fixed snapshot while each `end` removes its own entry.
        for (Play play : List.copyOf(playing.values())) {
            play.end(false);
        }
    }

    private Optional<TransitionPlay> start(Player player, TransitionEntry entry, int holdTicks,
                                           Runnable whenCovered) {
        // `canPlay` is checked here, so every play, cover and timed play honours `holds`.
        if (player == null || !player.isOnline() || !canPlay(player, entry.info().id())) {
            return Optional.empty();
        }
        Play play = new Play(player, entry, holdTicks, whenCovered);
        // The new play is stored before the old one ends. Because the old one removes only its own
        // mapping, the new play stays registered.
        Play old = playing.put(player.getUniqueId(), play);
        if (old != null) {
            old.end(false);
        }
        // The play is returned at once in STARTING, and `begin` runs later on the player's task
        // context.
        Tasks.now(plugin, player, play::begin);
        return Optional.of(play);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Play play = playing.get(event.getPlayer().getUniqueId());
        if (play != null) {
            // No title reset, since the player is leaving.
            play.end(false);
        }
    }

    private enum Phase { STARTING, IN, HOLD, OUT, DONE }

    /// One running transition for one player.
    private final class Play implements TransitionPlay {

        private final Player player;
        private final TransitionEntry entry;
        private final int holdTicks;
        private final Runnable whenCovered;
        private final String inTitle;
        private final String outTitle;

        /**
         * `phase`, `releaseAsked`, `step` and `refresh` are read and written under this play's
         * monitor.
         */
        private Phase phase = Phase.STARTING;
        private boolean releaseAsked;
        /**
         * They start as NONE so that `end` and `leave` can call cancel before anything was
         * scheduled.
         */
        private Tasks.Handle step = Tasks.Handle.NONE;
        private Tasks.Handle refresh = Tasks.Handle.NONE;

        Play(Player player, TransitionEntry entry, int holdTicks, Runnable whenCovered) {
            this.player = player;
            this.entry = entry;
            this.holdTicks = holdTicks;
            this.whenCovered = whenCovered;
            // Built once: the cover is re-sent while it holds, off the same string.
            this.inTitle = TransitionTitles.title(entry.inColor(), entry.glyph());
            this.outTitle = TransitionTitles.title(entry.outColor(), entry.glyph());
        }

        @Override
        public ContentId id() {
            return entry.info().id();
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public synchronized boolean isCovered() {
            return phase == Phase.HOLD;
        }

        @Override
        public synchronized boolean isFinished() {
            return phase == Phase.DONE;
        }

        @Override
        public void release() {
            synchronized (this) {
                // A release that comes before the cover is complete is remembered, and `covered`
                // leaves as soon as HOLD is reached.
                if (phase == Phase.STARTING || phase == Phase.IN) {
                    releaseAsked = true;
                    return;
                }
                if (phase != Phase.HOLD) {
                    return;
                }
            }
            // `leave` runs outside the lock and re-checks for HOLD, so repeated releases start
            // only one fade-out.
            Tasks.now(plugin, player, this::leave);
        }

        @Override
        public void cancel() {
            end(true);
        }

        /// Stops the transition; [clear] also resets the player's title.
        void end(boolean clear) {
            synchronized (this) {
                if (phase == Phase.DONE) {
                    return;
                }
                // Marked DONE first, so any task already queued sees DONE and returns without
                // acting.
                phase = Phase.DONE;
                step.cancel();
                refresh.cancel();
            }
            playing.remove(player.getUniqueId(), this);
            if (clear && player.isOnline()) {
                Tasks.now(plugin, player, player::resetTitle);
            }
        }

        void begin() {
            synchronized (this) {
                // If the play ended before `begin` ran, no title is sent.
                if (phase != Phase.STARTING) {
                    return;
                }
                phase = Phase.IN;
            }
            TransitionInfo info = entry.info();
            // The stay outlasts the hold by one refresh window, so the cover does
            // not lapse before it leaves.
            int stay = holdTicks < 0 ? REFRESH_STAY : holdTicks + REFRESH_STAY;
            // With holdTicks 100 the stay is 100 + 120 = 220 ticks. With -1 it is 120, re-sent
            // every 40. The fade-out here is 0, because `leave` sends its own fading title.
            player.sendTitle(inTitle, "", info.inTicks(), stay, 0);
            info.soundIn().ifPresent(this::sound);
            // `covered` fires once the fade-in has had inTicks to finish.
            schedule(this::covered, info.inTicks());
        }

        private void covered() {
            synchronized (this) {
                if (phase != Phase.IN) {
                    return;
                }
                phase = Phase.HOLD;
            }
            if (whenCovered != null) {
                try {
                    // Run outside the lock, so the callback may call `release` or `stop` on this
                    // play. A throw is logged and the transition carries on.
                    whenCovered.run();
                } catch (Throwable e) {
                    plugin.getLogger().log(Level.WARNING,
                            "A transition's covered callback (" + id() + ") threw", e);
                }
            }
            boolean leaveNow;
            synchronized (this) {
                if (phase != Phase.HOLD) {
                    // Ended while the callback ran.
                    return;
                }
                // A hold of 0 or an early release skips both timers.
                leaveNow = releaseAsked || holdTicks == 0;
                // Re-send the cover while it holds; a positive hold also
                // schedules the leave.
                if (!leaveNow) {
                    refresh = Tasks.onTimer(plugin, player, this::resend,
                            REFRESH_TICKS, REFRESH_TICKS);
                    if (holdTicks > 0) {
                        step = Tasks.onLater(plugin, player, this::leave, holdTicks);
                    }
                }
            }
            if (leaveNow) {
                // Called outside the lock. `leave` takes the monitor itself and re-checks for
                // HOLD.
                leave();
            }
        }

        private void resend() {
            synchronized (this) {
                if (phase != Phase.HOLD) {
                    return;
                }
            }
            // A fade-in of 0 avoids a visible re-fade, and a stay of 120 spans the 40-tick gap to
            // the next re-send.
            player.sendTitle(inTitle, "", 0, REFRESH_STAY, 0);
        }

        private void leave() {
            synchronized (this) {
                if (phase != Phase.HOLD) {
                    return;
                }
                phase = Phase.OUT;
                step.cancel();
                refresh.cancel();
            }
            TransitionInfo info = entry.info();
            // The out title shows with no fade-in or stay and fades over outTicks.
            player.sendTitle(outTitle, "", 0, 0, info.outTicks());
            info.soundOut().ifPresent(this::sound);
            schedule(this::finished, info.outTicks());
        }

        private void finished() {
            synchronized (this) {
                if (phase != Phase.OUT) {
                    return;
                }
                phase = Phase.DONE;
            }
            // The title is not reset here; it has already faded out.
            playing.remove(player.getUniqueId(), this);
        }

        /**
         * The `Math.max(1, ticks)` floor means a zero-tick fade still waits one tick. The extra
         * runnable handed to `onLater` ends the play without clearing the title.
         */
        private void schedule(Runnable next, int ticks) {
            synchronized (this) {
                if (phase == Phase.DONE) {
                    return;
                }
                // Each phase schedules only its successor, so cancellation has
                // one handle to reach for.
                step = Tasks.onLater(plugin, player, next, () -> end(false), Math.max(1, ticks));
            }
        }

        private void sound(String sound) {
            try {
                // `soundKey` gives a bare name the minecraft namespace. The sound plays at the
                // player's location on the master category at full volume and normal pitch.
                player.playSound(player.getLocation(), TransitionTitles.soundKey(sound),
                        SoundCategory.MASTER, 1f, 1f);
            } catch (IllegalArgumentException ignored) {
                // An invalid sound key is skipped.
            }
        }
    }

}
