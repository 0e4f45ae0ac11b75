package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.IconInfo;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Lets a player type an icon into normal chat and have it sent as an image: the icon shortcuts are
 * offered to the client as custom chat completions, and any shortcut in a sent message is replaced
 * with its icon.
 *
 * <p>An icon with its own permission is only offered to, and only replaced for, a player who has it.
 */
public final class ChatIcons implements Listener {

	/** Needed to be offered the shortcuts and to have them replaced in chat. */
	public static final String PERMISSION = "rpengine.chat.icons";

	/** The running plugin, or {@code null} where no completions are offered. */
	private final Plugin plugin;

	private final Icons icons;
	private final BooleanSupplier enabled;

	/** What was offered to each player, so exactly that can be taken back off. */
	private final Map<UUID, List<String>> offered = new ConcurrentHashMap<>();

	/**
	 * Without a plugin, no completions are offered; only chat replacement works, and enabled is
	 * fixed.
	 */
	public ChatIcons(Icons icons, boolean enabled) {
		this(null, icons, () -> enabled);
	}

	public ChatIcons(Plugin plugin, Icons icons, BooleanSupplier enabled) {
		this.plugin = plugin;
		this.icons = icons;
		this.enabled = enabled;
	}

	/**
	 * MONITOR runs after every other join handler, so permissions they change are already in
	 * place.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent event) {
		offer(event.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// The player is gone, so only the record is dropped and no completions are removed.
		offered.remove(event.getPlayer().getUniqueId());
	}

	public void offerAll() {
		if (plugin == null) return;
		for (Player player : Bukkit.getOnlinePlayers()) {
			Tasks.on(plugin, player, () -> offer(player));
		}
	}

	/** Offers the shortcuts to one player, taking off anything offered before. */
	private void offer(Player player) {
		// With no plugin, completions are never offered, so nothing was recorded to take back.
		if (plugin == null || !player.isOnline()) return;
		// The old completions come off before the enabled and permission checks, so a player who
		// lost the permission, or a switched-off feature, leaves nothing stale behind.
		List<String> previous = offered.remove(player.getUniqueId());
		if (previous != null && !previous.isEmpty()) {
			player.removeCustomChatCompletions(previous);
		}
		if (!enabled.getAsBoolean() || !player.hasPermission(PERMISSION)) return;
		// An icon without its own permission is offered to everyone who holds PERMISSION.
		List<String> next = shortcuts().completions(icon ->
				icon.permission().map(player::hasPermission).orElse(true));
		if (!next.isEmpty()) {
			player.addCustomChatCompletions(next);
			// Only a non-empty list is recorded, so a player with nothing offered has no entry.
			offered.put(player.getUniqueId(), next);
		}
	}

	/** Every shortcut that can be offered, without checking any icon's permission. */
	List<String> completions() {
		return shortcuts().completions(icon -> true);
	}

	/**
	 * LOW runs before the default and higher priorities, so their handlers see the replaced text.
	 * A message that is already cancelled is left alone.
	 */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onChat(AsyncPlayerChatEvent event) {
		if (!enabled.getAsBoolean()) return;
		Player player = event.getPlayer();
		if (!player.hasPermission(PERMISSION)) return;
		ChatShortcuts shortcuts = shortcuts();
		String message = event.getMessage();
		// A cheap check, so a message with no possible shortcut is never rewritten.
		if (!shortcuts.mightMatch(message)) return;

		event.setMessage(shortcuts.replace(message, icon ->
				icon.permission().map(player::hasPermission).orElse(true)));
	}

	/** What the shortcuts within one message become, with every icon allowed. */
	String replace(String message) {
		return replace(message, icon -> true);
	}

	String replace(String message, Predicate<IconInfo> allowed) {
		return shortcuts().replace(message, allowed);
	}

	/**
	 * The shortcuts as they are now, so an icon added later counts without reloading this. Uses the
	 * shortcuts an {@link IconsImpl} already keeps; any other source is read icon by icon.
	 */
	private ChatShortcuts shortcuts() {
		if (icons instanceof IconsImpl impl) {
			return impl.shortcuts();
		}
		List<IconInfo> all = new ArrayList<>();
		for (ContentId id : icons.ids()) {
			icons.info(id).ifPresent(all::add);
		}
		return ChatShortcuts.of(all);
	}
}
