/*
 * Plays stingers on players as a timed title sequence: a glyph title fades in, stays up while
 * held, then a second title fades out, with optional sounds at the in and out steps. Each Play
 * moves through STARTING, IN, HOLD, OUT and DONE. Every later step is run through Tasks and begins
 * with a phase check under the Play's lock, so a late or repeated step does nothing. The playing
 * map holds at most one Play per player UUID; starting another ends the old one, and quitting ends
 * the current one.
 */
package ai.resourcepack.engine.core.stinger;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.StingerInfo;
import ai.resourcepack.engine.api.StingerPlay;
import ai.resourcepack.engine.api.Stingers;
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

public final class StingerRuntime implements Stingers, Listener {
    /**
     * While the screen is covered, the title is resent every REFRESH_TICKS with REFRESH_STAY ticks
     * of stay; because 120 is more than 40, the title cannot lapse between resends.
     */
    static final int REFRESH_TICKS = 40;
    static final int REFRESH_STAY = 120;

    private final Plugin plugin;
    private final StingerCatalogue catalogue;
    /**
     * A null predicate lets every player play every stinger the catalogue knows.
     */
    private final BiPredicate<Player, ContentId> holds;
    private final Map<UUID, Play> playing = new ConcurrentHashMap<>();

    public StingerRuntime(Plugin plugin, StingerCatalogue catalogue, BiPredicate<Player, ContentId> holds) {
        this.plugin = plugin;
        this.catalogue = catalogue;
        this.holds = holds;
    }

    @Override
    public List<ContentId> ids() {
        return catalogue.ids();
    }

    @Override
    public Optional<StingerInfo> info(ContentId id) {
        return catalogue.entry(id).map(StingerEntry::info);
    }

    @Override
    public Optional<StingerInfo> find(String name) {
        return catalogue.find(name).map(StingerEntry::info);
    }

    @Override
    public boolean canPlay(Player player, ContentId id) {
        // Requires both arguments non-null, the id present in the catalogue, and the predicate (if
        // any) to accept the pair.
        return player != null && id != null
                && catalogue.entry(id).isPresent()
                && (holds == null || holds.test(player, id));
    }

    @Override
    public Optional<StingerPlay> play(Player player, ContentId id, Runnable whenCovered) {
        return catalogue.entry(id)
                .flatMap(entry -> start(player, entry, entry.info().holdTicks(), whenCovered));
    }

    @Override
    public Optional<StingerPlay> play(Player player, ContentId id, int holdTicks, Runnable whenCovered) {
        return catalogue.entry(id)
                .flatMap(entry -> start(player, entry, Math.max(0, holdTicks), whenCovered));
    }

    @Override
    public Optional<StingerPlay> cover(Player player, ContentId id, Runnable whenCovered) {
        // A negative hold keeps the screen covered until release() is called.
        return catalogue.entry(id).flatMap(entry -> start(player, entry, -1, whenCovered));
    }

    @Override
    public Optional<StingerPlay> playing(Player player) {
        return player == null ? Optional.empty() : Optional.ofNullable(playing.get(player.getUniqueId()));
    }

    @Override
    public boolean stop(Player player) {
        Play play = player == null ? null : playing.get(player.getUniqueId());
        if (play == null) {
            return false;
        }
        play.cancel();
        return true;
    }

    public void stopAll() {
        // The values are copied first because end removes each play from the map; end(false)
        // leaves titles up to fade on their own.
        for (Play play : List.copyOf(playing.values())) {
            play.end(false);
        }
    }

    private Optional<StingerPlay> start(Player player, StingerEntry entry, int holdTicks, Runnable whenCovered) {
        if (player == null || !player.isOnline() || !canPlay(player, entry.info().id())) {
            return Optional.empty();
        }
        Play play = new Play(player, entry, holdTicks, whenCovered);
        // The new play replaces the old one before the old one ends, so the old play's
        // remove(uuid, this) leaves the new entry alone. Ending it with false also keeps the new
        // title from being reset.
        Play old = playing.put(player.getUniqueId(), play);
        if (old != null) {
            old.end(false);
        }
        // The first title is sent later by begin through Tasks, so the returned play is still
        // STARTING.
        Tasks.now(plugin, player, play::begin);
        return Optional.of(play);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Play play = playing.get(event.getPlayer().getUniqueId());
        if (play != null) {
            // Timers are cancelled without resetting the title, because the player is leaving.
            play.end(false);
        }
    }

    private enum Phase { STARTING, IN, HOLD, OUT, DONE }

    private final class Play implements StingerPlay {
        private final Player player;
        private final StingerEntry entry;
        private final int holdTicks;
        private final Runnable whenCovered;
        private final String inTitle;
        private final String outTitle;

        /**
         * phase, releaseAsked and both task handles are read and changed only under this Play's
         * monitor.
         */
        private Phase phase = Phase.STARTING;
        /**
         * Records a release that arrived before the screen was covered, so covered uncovers at
         * once instead of holding.
         */
        private boolean releaseAsked;
        private Tasks.Handle step = Tasks.Handle.NONE;
        private Tasks.Handle refresh = Tasks.Handle.NONE;

        Play(Player player, StingerEntry entry, int holdTicks, Runnable whenCovered) {
            this.player = player;
            this.entry = entry;
            this.holdTicks = holdTicks;
            this.whenCovered = whenCovered;
            // Both titles are built up front; StingerTitles throws on a colour that is not
            // #rrggbb, so a bad colour fails inside start.
            this.inTitle = StingerTitles.title(entry.inColor(), entry.glyph());
            this.outTitle = StingerTitles.title(entry.outColor(), entry.glyph());
        }

        @Override public ContentId id() { return entry.info().id(); }
        @Override public Player player() { return player; }

        @Override public synchronized boolean isCovered() { return phase == Phase.HOLD; }
        @Override public synchronized boolean isFinished() { return phase == Phase.DONE; }

        @Override
        public void release() {
            synchronized (this) {
                // Too early to uncover: the request is remembered and covered acts on it.
                if (phase == Phase.STARTING || phase == Phase.IN) {
                    releaseAsked = true;
                    return;
                }
                if (phase != Phase.HOLD) {
                    return;
                }
            }
            // From HOLD, the uncover runs through Tasks; leave checks the phase again, so two
            // quick releases uncover only once.
            Tasks.now(plugin, player, Play.this::leave);
        }

        @Override
        public void cancel() {
            end(true);
        }

        void end(boolean clear) {
            synchronized (this) {
                // Ending is idempotent; only the first call has an effect.
                if (phase == Phase.DONE) {
                    return;
                }
                phase = Phase.DONE;
                step.cancel();
                refresh.cancel();
            }
            // The two-argument remove drops the entry only if it still points at this play.
            playing.remove(player.getUniqueId(), this);
            if (clear && player.isOnline()) {
                // Only cancel clears the title from the screen; every other end leaves it in
                // place.
                Tasks.now(plugin, player, player::resetTitle);
            }
        }

        void begin() {
            synchronized (this) {
                if (phase != Phase.STARTING) {
                    return;
                }
                phase = Phase.IN;
            }
            StingerInfo info = entry.info();
            // The stay covers the whole hold plus one refresh window, so a hold of 100 ticks gives
            // 220. A negative hold gets only 120 and relies on the refresh timer to keep the title
            // up.
            int stay = (holdTicks < 0) ? REFRESH_STAY : holdTicks + REFRESH_STAY;
            player.sendTitle(inTitle, "", info.inTicks(), stay, 0);
            info.soundIn().ifPresent(this::sound);
            // covered runs once the fade-in is over; an in length of zero still waits one tick
            // through schedule.
            schedule(this::covered, info.inTicks());
        }

        private void covered() {
            synchronized (this) {
                if (phase != Phase.IN) {
                    return;
                }
                phase = Phase.HOLD;
            }
            // The callback runs outside the lock, and any throw is logged, so a failing callback
            // does not stop the sequence.
            if (whenCovered != null) {
                try {
                    whenCovered.run();
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.WARNING, "A stinger's covered callback (" + id() + ") threw", t);
                }
            }
            boolean leaveNow;
            synchronized (this) {
                // Checked again because the callback may have cancelled the play.
                if (phase != Phase.HOLD) {
                    return;
                }
                // A hold of zero or an early release uncovers at once. A negative hold starts only
                // the refresh timer and waits for release.
                leaveNow = releaseAsked || holdTicks == 0;
                if (!leaveNow) {
                    // Keep the cover title alive while the hold lasts.
                    refresh = Tasks.onTimer(plugin, player, this::resend, REFRESH_TICKS, REFRESH_TICKS);
                    if (holdTicks > 0) {
                        step = Tasks.onLater(plugin, player, this::leave, holdTicks);
                    }
                }
            }
            if (leaveNow) {
                leave();
            }
        }

        private void resend() {
            synchronized (this) {
                if (phase != Phase.HOLD) {
                    return;
                }
            }
            // A fade-in of zero keeps the resent title from flashing.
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
            StingerInfo info = entry.info();
            // The out title appears at once with no stay and fades over outTicks.
            player.sendTitle(outTitle, "", 0, 0, info.outTicks());
            info.soundOut().ifPresent(this::sound);
            // finished marks the play DONE after the fade-out and drops it from the map.
            schedule(this::finished, info.outTicks());
        }

        private void finished() {
            synchronized (this) {
                if (phase != Phase.OUT) {
                    return;
                }
                phase = Phase.DONE;
            }
            playing.remove(player.getUniqueId(), this);
        }

        private void schedule(Runnable next, int ticks) {
            synchronized (this) {
                if (phase == Phase.DONE) {
                    return;
                }
                // Waits at least one tick, so a step of zero length still advances on a later
                // tick.
                step = Tasks.onLater(plugin, player, next, () -> end(false), Math.max(1, ticks));
            }
        }

        private void sound(String sound) {
            // soundKey adds the minecraft namespace to keys that have none; a sound the server
            // rejects is skipped and the sequence continues.
            try {
                player.playSound(player.getLocation(), StingerTitles.soundKey(sound),
                        SoundCategory.MASTER, 1.0F, 1.0F);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
