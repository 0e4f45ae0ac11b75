package ai.resourcepack.engine.core.dialog;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.DialogInfo;
import ai.resourcepack.engine.libs.common.quick.JoinCopies;
import ai.resourcepack.engine.libs.common.quick.QuickActionPack;
import ai.resourcepack.engine.libs.common.quick.StandIn;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;
import ai.resourcepack.engine.libs.dialogruntime.DialogItems;
import ai.resourcepack.engine.libs.dialogruntime.DialogPackets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * The dialogs on the game's Quick Actions key. Each one gets a launcher in a
 * generated datapack; where the server can give each player their own copy, the
 * dialogs that look the same to everyone are drawn for each player as they join.
 */
public final class QuickDialogs implements Listener {

    /** The name of the generated datapack. */
    private static final String PACK = "rpengine_quick";
    private static final String NAMESPACE = "rpengine";

    private final DialogsImpl dialogs;
    private final Plugin plugin;
    /**
     * Replaced whole by an immutable copy, so login threads read one consistent map.
     */
    private volatile Map<String, DialogInfo> onKey = Map.of();
    private volatile JoinCopies copies;
    private boolean installTried;
    /** The JSON each player's drawn copies were sent as, by dialog. */
    private final Map<UUID, Map<ContentId, String>> drawn = new ConcurrentHashMap<>();

    QuickDialogs(DialogsImpl dialogs, Plugin plugin) {
        this.dialogs = dialogs;
        this.plugin = plugin;
    }

    /**
     * Puts every loaded dialog that declares a quick action on the key, writes
     * their launchers to the datapack, and installs per-player copies the first
     * time a dialog can use them.
     */
    void update(Collection<DialogInfo> loaded) {
        Map<String, DialogInfo> next = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        List<DialogInfo> sorted = new ArrayList<>(loaded);
        // Sorting by id keeps the launcher order and the logged list independent of the order of
        // the given collection.
        sorted.sort((a, b) -> a.id().compareTo(b.id()));
        for (DialogInfo info : sorted) {
            if (info.quickAction().isEmpty()) continue;
            // For example, dialog shop:menu gets launcher id rpengine:quick/shop/menu.
            String id = NAMESPACE + ":quick/" + info.id().namespace() + "/" + info.id().path();
            String launcher = launcher(info).toString();
            // A launcher the game would not read is left off the key.
            String refused = DialogPackets.refusal(launcher);
            if (refused != null) {
                plugin.getLogger().warning(info.id()
                        + " is left off the Quick Actions key: the game will not read its launcher ("
                        + refused + ")");
                continue;
            }
            next.put(id, info);
            files.put(id, launcher);
        }
        onKey = Map.copyOf(next);
        List<World> worlds = Bukkit.getWorlds();
        // With no world loaded, nothing is written, but the key map above has already changed.
        if (!worlds.isEmpty()) {
            try {
                if (QuickActionPack.write(worlds.get(0), PACK,
                        "RP Engine quick actions. Generated; edits are overwritten.", files)) {
                    plugin.getLogger().info(files.isEmpty()
                            ? "Nothing is on the Quick Actions key any more. That takes effect when the server next restarts."
                            : "The Quick Actions key (G) now opens "
                                    + String.join(", ", next.values().stream().map(d -> d.id().toString()).toList())
                                    + ". That takes effect when the server next restarts.");
                }
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not write the quick actions datapack", e);
            }
        }
        // Install is attempted at most once. If it returns null it is never retried, and copies
        // stays null.
        if (!installTried && next.values().stream().anyMatch(QuickDialogs::directable)) {
            installTried = true;
            copies = JoinCopies.install(plugin);
            if (copies == null) plugin.getLogger().info("This server cannot give each player their own copy of a quick action (that needs Paper), so the Quick Actions key opens a launcher for every dialog on it.");
        }
    }

    /**
     * Draws this player's copies of the key's dialogs before they join, waiting up
     * to five seconds for them.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR runs after other listeners have settled the result, so only logins that go ahead
        // are drawn.
        JoinCopies current = copies;
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED || current == null) return;
        if (onKey.values().stream().noneMatch(QuickDialogs::directable)) return;
        UUID player = event.getUniqueId();
        String name = event.getName();
        Map<String, String> json;
        try {
            // The drawing runs on the global region; this login thread waits for it.
            CompletableFuture<Map<String, String>> drawing = new CompletableFuture<>();
            Tasks.global(plugin, () -> {
                try {
                    drawing.complete(draw(player, name));
                } catch (Throwable t) {
                    drawing.completeExceptionally(t);
                }
            });
            // On timeout or failure nothing is put for this player and the method returns early.
            json = drawing.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().fine("Could not draw " + name + "'s quick actions in time: " + e);
            return;
        }
        // Put returns the copies it refused, with reasons. These are dropped from the player's
        // draws so adopt does not match them.
        current.put(player, json).forEach((id, why) -> {
            // A reload since the draw may have taken this launcher off the key.
            DialogInfo info = onKey.get(id);
            if (info == null) return;
            plugin.getLogger().warning("The Quick Actions key opens the launcher for "
                    + info.id() + ": the game will not read it as drawn (" + why + ")");
            Map<ContentId, String> mine = drawn.get(player);
            if (mine != null) mine.remove(info.id());
        });
        // Forget the draw if the player has not arrived a minute later.
        Tasks.globalLater(plugin, () -> {
            // 1200 ticks is one minute at 20 ticks a second.
            if (Bukkit.getPlayer(player) == null) forget(player);
        }, 1200L);
    }

    /** Drops the player's draws when they leave. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    /**
     * The dialogs this player opens on the key, keyed by the launcher's id. Runs on
     * the global region.
     */
    private Map<String, String> draw(UUID player, String name) {
        // A stand-in takes the place of the player who is still joining.
        Player standIn = StandIn.of(player, name);
        Map<String, String> out = new LinkedHashMap<>();
        // The draws for this player replace any earlier ones as a whole.
        Map<ContentId, String> mine = new ConcurrentHashMap<>();
        onKey.forEach((id, info) -> {
            if (!directable(info)) return;
            try {
                String json = dialogs.drawJoining(standIn, info);
                // A null draw leaves this dialog out of both maps.
                if (json == null) return;
                JsonObject dialog = JsonParser.parseString(json).getAsJsonObject();
                // A declared label names the key's entry; otherwise the dialog's title does.
                if (info.quickAction().get().label() != null) dialog.add("external_title", label(info));
                else if (!dialog.has("external_title") && dialog.has("title")) dialog.add("external_title", dialog.get("title").deepCopy());
                String sent = dialog.toString();
                out.put(id, sent);
                mine.put(info.id(), sent);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not draw " + info.id()
                        + " for the Quick Actions key, so it opens the launcher: " + e);
            }
        });
        drawn.put(player, mine);
        return out;
    }

    /**
     * Records which of the player's drawn copies a command came from, when the
     * dialog last shown to them does not run that command.
     */
    void adopt(Player viewer, String command) {
        // A null viewer or command, or a player with no draws, records nothing.
        Map<ContentId, String> mine = viewer == null || command == null ? null : drawn.get(viewer.getUniqueId());
        if (mine == null || mine.isEmpty()) return;
        // The dialog already on record runs this command, so nothing is adopted.
        Optional<DialogsImpl.Shown> shown = dialogs.lastShown(viewer);
        if (shown.isPresent()) {
            Optional<String> current = dialogs.visibleJson(viewer, shown.get().id(), shown.get().values());
            if (current.isPresent() && DialogLinks.runsCommand(current.get(), command)) return;
        }
        for (Map.Entry<ContentId, String> copy : mine.entrySet()) {
            if (!DialogLinks.runsCommand(copy.getValue(), command)) continue;
            // Only a dialog the player can still see is recorded.
            if (dialogs.info(viewer, copy.getKey()).isEmpty()) continue;
            dialogs.remember(viewer, new DialogsImpl.Shown(copy.getKey(), Map.of()), false);
            return;
        }
    }

    /** Shows a dialog only if it is on the key. */
    boolean open(Player player, ContentId id) {
        // onKey is keyed by launcher id, so the dialog's content id is looked for among the
        // values.
        boolean onIt = onKey.values().stream().anyMatch(d -> d.id().equals(id));
        return onIt && dialogs.show(player, id);
    }

    /** Drops the player's draws and their copies. */
    void forget(UUID player) {
        drawn.remove(player);
        if (copies != null) copies.forget(player);
    }

    void close() {
        // Nulling copies makes later pre-logins return early.
        if (copies != null) copies.close();
        copies = null;
        drawn.clear();
    }

    /**
     * Whether a dialog can be drawn for each player: not launcher-only, behind no
     * permission, and without per-player items.
     */
    private static boolean directable(DialogInfo info) {
        // Calls get() on quickAction, so this is only for dialogs that declare one. Everything in
        // onKey does.
        return !info.quickAction().get().launcher() && info.permission().isEmpty() && !DialogItems.perPlayer(info.json());
    }

    /** A notice with one button that runs {@code /rp quick} for the dialog. */
    private static JsonObject launcher(DialogInfo info) {
        JsonObject action = new JsonObject();
        action.addProperty("type", "minecraft:run_command");
        action.addProperty("command", "rp quick " + info.id());
        JsonObject button = new JsonObject();
        button.add("label", new JsonPrimitive("Open"));
        button.add("action", action);
        JsonObject dialog = new JsonObject();
        dialog.addProperty("type", "minecraft:notice");
        JsonPrimitive label = label(info);
        dialog.add("title", label);
        dialog.add("external_title", label);
        dialog.add("action", button);
        // The notice stays open after the button and does not pause the game.
        dialog.addProperty("after_action", "none");
        dialog.addProperty("pause", false);
        return dialog;
    }

    /**
     * The key's name for a dialog: its quick-action label or else its name, with
     * placeholders removed, falling back to its id.
     */
    private static JsonPrimitive label(DialogInfo info) {
        // A null label maps to an empty Optional, so it falls through to the name.
        String raw = info.quickAction().map(DialogInfo.QuickAction::label).orElse(info.name());
        // For example, "Shop {player} menu" becomes "Shop  menu" and then "Shop menu". An empty
        // result falls back to the id.
        String plain = PLACEHOLDER.matcher(raw == null ? "" : raw).replaceAll("").replaceAll("\\s{2,}", " ").trim();
        return new JsonPrimitive(plain.isEmpty() ? info.id().toString() : plain);
    }

    /** Placeholders in braces, dropped from labels. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}]*}");
}
