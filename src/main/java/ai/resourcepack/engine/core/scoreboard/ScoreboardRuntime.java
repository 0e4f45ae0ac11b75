package ai.resourcepack.engine.core.scoreboard;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ScoreboardInfo;
import ai.resourcepack.engine.api.Scoreboards;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.font.IconsImpl;
import ai.resourcepack.engine.core.font.OverlayRuntime;
import ai.resourcepack.engine.core.serve.PromptText;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;
import ai.resourcepack.engine.libs.fastboard.FastBoard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Shows the server's scoreboards to players.
 *
 * <p>One timer drives the whole server. On each run a player's board is left
 * alone until its update period is up; then it is redrawn on the player's own
 * region, with every value a line shows filled in again from
 * {@link OverlayRuntime}.
 */
public final class ScoreboardRuntime implements Scoreboards, Listener {

	/** How often, in ticks, the loop wakes to ask each player whether their board is due. */
	private static final long PERIOD = 2L;

	/** How long, in ticks, a player with no board waits before being checked again. */
	private static final long IDLE = 20L;

	private final Plugin plugin;
	private final IconsImpl icons;
	private final OverlayRuntime values;
	private final Predicate<UUID> plain;
	private final BooleanSupplier panels;

	/** Set once showing a scoreboard has failed; from then on no board is shown. */
	private volatile boolean unsupported;

	/** Every loaded board, by id; replaced whole on reload. */
	private volatile Map<ContentId, ScoreboardDefinitions.Board> boards = Map.of();

	/** The automatic boards, highest priority first, then by id. */
	private volatile List<ScoreboardDefinitions.Board> automatic = List.of();

	private final NamespacedKey hiddenKey;

	private final Map<UUID, View> views = new ConcurrentHashMap<>();

	/** Each player's forced board, if any. */
	private final Map<UUID, ContentId> pinned = new ConcurrentHashMap<>();

	private Tasks.Handle task;

	private Regions.Fanout<Player> ticking;

	/** Ticks counted by the loop. */
	private volatile long now;

	/** What is drawn for one player. */
	private static final class View {

		/** Null once the player's board has been torn down or none is wanted. */
		FastBoard board;
		ContentId showing;

		/** When this player's board is next redrawn. */
		volatile long due;

	}

	public ScoreboardRuntime(Plugin plugin, IconsImpl icons, OverlayRuntime values,
			Predicate<UUID> plain, BooleanSupplier panels) {
		this.plugin = plugin;
		this.icons = icons;
		this.values = values;
		this.plain = plain;
		this.panels = panels;
		this.hiddenKey = new NamespacedKey(plugin, "scoreboard_hidden");
	}

	/** Swaps in a freshly loaded set of boards, starting the loop the first time there are any. */
	public void replace(ScoreboardDefinitions.Result loaded) {
		// A null result clears every board.
		Map<ContentId, ScoreboardDefinitions.Board> next = loaded == null
				? Map.of() : loaded.boards();
		List<ScoreboardDefinitions.Board> shown = new ArrayList<>();
		for (ScoreboardDefinitions.Board board : next.values()) {
			if (board.info().automatic()) {
				shown.add(board);
			}
		}
		// b is compared before a so priority sorts descending; ties fall back to ascending id.
		shown.sort((a, b) -> a.info().priority() != b.info().priority()
				? Integer.compare(b.info().priority(), a.info().priority())
				: a.info().id().compareTo(b.info().id()));
		this.boards = next;
		// Replaced with an immutable list, so region threads reading it mid-reload see either the
		// old list or the new one.
		this.automatic = List.copyOf(shown);
		// forced boards that no longer exist are dropped
		pinned.values().removeIf(id -> !next.containsKey(id));
		for (View view : views.values()) {
			view.due = 0L; // everyone picks up the change on the next tick
		}
		// The timer starts only once, and only when some board exists. ticking is created first
		// because tick hands players to it. shutdown nulls task, so a later replace can start it
		// again.
		if (task == null && !next.isEmpty()) {
			ticking = new Regions.Fanout<>(plugin);
			task = Tasks.globalTimer(plugin, this::tick, PERIOD, PERIOD);
		}
	}

	public void shutdown() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (ticking != null) {
			ticking.clear();
		}
		for (View view : views.values()) {
			take(view);
		}
		views.clear();
		boards = Map.of();
		automatic = List.of();
	}


	//  Scoreboards


	@Override
	public Collection<ContentId> ids() {
		// Returns a sorted, unmodifiable copy of the current ids.
		final List<ContentId> sorted = new ArrayList<>(boards.keySet());
		sorted.sort(ContentId::compareTo);
		return List.copyOf(sorted);
	}

	@Override
	public Optional<ScoreboardInfo> info(ContentId id) {
		final ScoreboardDefinitions.Board board = id == null ? null
				: boards.get(id);
		return board == null ? Optional.empty() : Optional.of(board.info());
	}

	@Override
	public boolean show(Player player, ContentId id) {
		if (player == null || id == null || !boards.containsKey(id)) {
			return false;
		}
		// show itself does not call soon; the setHidden call below does.
		pinned.put(player.getUniqueId(), id);
		// choosing a board is itself the request to see one
		setHidden(player, false);
		return true;
	}

	@Override
	public void reset(Player player) {
		if (player != null) {
			pinned.remove(player.getUniqueId());
			soon(player);
		}
	}

	@Override
	public void setHidden(Player player, boolean hidden) {
		if (player == null) {
			return;
		}
		if (hidden) {
			// The flag lives in the player's persistent data, so it outlasts a quit, unlike views
			// and pinned.
			player.getPersistentDataContainer().set(hiddenKey,
					PersistentDataType.BYTE, (byte) 1);
		} else {
			player.getPersistentDataContainer().remove(hiddenKey);
		}
		soon(player);
	}

	@Override
	public boolean hidden(Player player) {
		return player != null && player.getPersistentDataContainer().has(hiddenKey,
				PersistentDataType.BYTE);
	}

	@Override
	public Optional<ContentId> showing(Player player) {
		final View view = player == null ? null : views.get(player.getUniqueId());
		return view == null ? Optional.empty() : Optional.ofNullable(view.showing);
	}

	/** Whether {@code player}'s board is forced, rather than chosen. */
	public boolean pinned(Player player) {
		return player != null && pinned.containsKey(player.getUniqueId());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		UUID id = event.getPlayer().getUniqueId();
		views.remove(id);
		// A forced board does not survive a rejoin; the hidden flag does.
		pinned.remove(id);
	}

	/** Redraws {@code player}'s board on the next tick instead of waiting out
	 *  their period. */
	private void soon(Player player) {
		View view = views.get(player.getUniqueId());
		if (view != null) {
			// 0 is never after now, so the board is redrawn on the next run.
			view.due = 0L;
		}
	}


	//  Loop


	private void tick() {
		// now advances by PERIOD per run, so after 10 runs it is 20.
		now += PERIOD;
		// Views still run after boards empty, so existing boards are taken down.
		if (boards.isEmpty() && views.isEmpty()) {
			return; // nothing defined and nothing showing: nothing to do
		}
		for (Player player : Bukkit.getOnlinePlayers()) {
			View view = views.get(player.getUniqueId());
			// A player with no view is always handed on, which creates their view.
			if (view != null && now < view.due) {
				continue; // this player's board is not due yet
			}
			// each player is drawn on their own region
			ticking.on(player, player, this::tick);
		}
	}

	private void tick(Player player) {
		View view = views.computeIfAbsent(player.getUniqueId(), id -> new View());

		// Once unsupported is set, every player's board is taken down and never redrawn.
		ScoreboardDefinitions.Board wanted = unsupported ? null : wanted(player);
		if (wanted == null) {
			take(view);
			// nothing to draw: check again in a while
			view.due = now + IDLE;
			return;
		}

		try {
			// A deleted board is replaced rather than updated.
			if (view.board == null || view.board.isDeleted()) {
				view.board = new FastBoard(player);
			}
			view.showing = wanted.info().id();

			Map<String, String> published = values.values(player);
			List<String> lines = new ArrayList<>(wanted.info().lines().size());
			for (String line : wanted.info().lines()) {
				lines.add(format(line, published, player));
			}

			// no panel when panels are off or the player sees plain boards
			boolean modern = panels.getAsBoolean();
			// The last argument marks the layout as non-modern when panels are off for the whole
			// server.
			ScoreboardLayout.Composed composed = ScoreboardLayout.compose(
					modern && !plain.test(player.getUniqueId())
					? wanted.panel() : null,
				wanted.codepoint(), format(wanted.info().title(), published, player),
					lines, wanted.aligns(), wanted.minWidth(), !modern);
			view.board.updateTitle(composed.title());
			view.board.updateLines(composed.lines());

			// The update period is in ticks, but the loop steps by 2, so an update of 5 is first
			// redrawn 6 ticks later.
			view.due = now + wanted.info().update();
		} catch (RuntimeException | LinkageError e) {
			// the server cannot show scoreboards: stop trying rather than failing every tick
			unsupported = true;
			take(view);
			plugin.getLogger().log(Level.WARNING, "Scoreboards cannot be shown on"
					+ " this server version, so scoreboards/ is ignored until RP"
					+ " Engine is updated: " + e, e);
		}
	}

	/**
	 * What {@code player} should see this tick, or nothing.
	 *
	 * <p>Hidden shows nothing; a forced board wins; otherwise the first
	 * automatic board whose world and permission conditions hold.
	 */
	private ScoreboardDefinitions.Board wanted(Player player) {
		if (hidden(player)) {
			return null;
		}
		final ContentId forced = pinned.get(player.getUniqueId());
		if (forced != null) {
			return boards.get(forced); // forced past every condition
		}
		final String world = player.getWorld().getName();
		for (ScoreboardDefinitions.Board board : automatic) {
			final ScoreboardInfo info = board.info();
			// An empty world list allows every world.
			if (!info.worlds().isEmpty() && !info.worlds().contains(world)) {
				continue;
			}
			if (info.permission().isPresent()
					&& !player.hasPermission(info.permission().get())) {
				continue;
			}
			return board;
		}
		return null;
	}

	/** Removes whatever {@code view} is drawing. */
	private static void take(View view) {
		// The fields are cleared before deleting, so the view is empty even if delete fails.
		FastBoard board = view.board;
		view.board = null;
		view.showing = null;
		if (board != null && !board.isDeleted()) {
			try {
				board.delete();
			} catch (RuntimeException | LinkageError ignored) {
				// nothing more can be done on a server that cannot show it
			}
		}
	}

	/**
	 * One line or title resolved for {@code player}: values filled, legacy
	 * hex colours rewritten, then colours, text effects and icons formatted.
	 */
	private String format(String text, Map<String, String> published, Player player) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		String filled = OverlayRuntime.fill(text, published, player);
		// a §x§r§r§g§g§b§b colour becomes &#rrggbb
		if (filled.indexOf('§') >= 0) {
			filled = LEGACY_HEX.matcher(filled).replaceAll(hex -> "&#"
					+ hex.group(1).replace("§", ""));
		}
		// Legacy conversion comes first, then text effects, then icons, each working on the
		// previous step's output.
		return icons.formatNow(TextEffectCatalogue.formatInstalled(PromptText.toLegacy(filled)));
	}

	/** A legacy section-sign hex colour; group 1 holds its six digits, each behind a section sign. */
	private static final Pattern LEGACY_HEX = Pattern.compile("(?i)§x((?:§[0-9a-f]){6})");
}
