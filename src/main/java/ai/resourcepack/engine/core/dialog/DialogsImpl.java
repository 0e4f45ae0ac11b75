package ai.resourcepack.engine.core.dialog;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.DialogInfo;
import ai.resourcepack.engine.api.IconInfo;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.event.DialogClickEvent;
import ai.resourcepack.engine.api.event.DialogOpenEvent;
import ai.resourcepack.engine.core.font.OverlayRuntime;
import ai.resourcepack.engine.libs.dialogruntime.DialogConditions;
import ai.resourcepack.engine.libs.dialogruntime.DialogPackets;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * The dialogs of the {@code dialogs/} definitions, shown as the game's dialog screens:
 *
 * <pre>
 * name: Shop              what lists call it (default: its title, else its id)
 * permission: shop.use    only players with it are shown it (default: none)
 * quick-action:           puts it on the game's Quick Actions key (or quick-action: true)
 *   label: Shop           the key's name for it (default: the name)
 *   launcher: false       whether the key always opens a launcher for it
 * dialog:                 the game's dialog definition, as a datapack's dialog file holds it
 *   type: minecraft:notice
 *   title: Welcome, {player}
 * </pre>
 *
 * <p>As a player is shown one, each part with a {@code condition:} ({@link DialogConditions}) that
 * does not hold for them is left out, each {@code {name}} is filled with their values and icon markers
 * are drawn as their icons ({@link DialogIcons}). A command a player runs from the dialog last shown to
 * them is a click on it ({@link DialogClickEvent}).</p>
 */
public final class DialogsImpl implements Listener {

    /** The key of a part that shows only while its condition holds. */
    private static final String CONDITION = "condition";
    private static final Gson GSON = new Gson();

    private final Plugin plugin;
    private final Icons icons;
    /** Each player's values, filled into placeholders and read by conditions. */
    private final Function<Player, Map<String, String>> values;
    private final QuickDialogs quick;
    private volatile Map<ContentId, DialogInfo> dialogs = Map.of();
    private final Map<UUID, Shown> shown = new ConcurrentHashMap<>();

    /** The dialog last shown to a player, with the answers it carried. */
    public record Shown(ContentId id, Map<String, String> values) {}

    public DialogsImpl(Plugin plugin, Icons icons, Function<Player, Map<String, String>> values) {
        this.plugin = plugin;
        this.icons = icons;
        this.values = values;
        this.quick = new QuickDialogs(this, plugin);
    }

    /** Reads the dialog definitions, serves them from now on and puts them on the key; says what was wrong. */
    public List<Diagnostic> replace(LoadReport loaded) {
        Map<ContentId, DialogInfo> read = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (ContentDefinition definition : loaded.definitions(ContentKind.DIALOG)) {
            ContentId id = definition.id();
            DefinitionNode body = definition.body();
            Optional<DefinitionNode> game = body.node("dialog");
            if (game.isEmpty()) {
                diagnostics.add(Diagnostic.error(definition.origin(), id.path(), "Has no dialog: the game's dialog"
                        + " definition (type, title...) goes under dialog:. Skipped."));
                continue;
            }
            JsonElement json = GSON.toJsonTree(game.get().values());
            String refused = DialogPackets.refusal(json.toString());
            if (refused == null) refused = unreadableCondition(json);
            if (refused != null) {
                diagnostics.add(Diagnostic.error(definition.origin(), id.path(), "The game will not read this dialog: "
                        + refused + ". Skipped."));
                continue;
            }
            Optional<DefinitionNode> key = body.node("quick-action");
            Optional<DialogInfo.QuickAction> quickAction = key.isPresent() || body.bool("quick-action").orElse(false)
                    ? Optional.of(new DialogInfo.QuickAction(key.flatMap(k -> k.string("label")).orElse(null),
                            key.flatMap(k -> k.bool("launcher")).orElse(false)))
                    : Optional.empty();
            String name = body.string("name").or(() -> game.get().string("title")).orElse(id.toString());
            read.put(id, new DialogInfo(id, name, body.string("permission").map(String::trim).filter(p -> !p.isEmpty()),
                    json.toString(), quickAction));
        }
        dialogs = Map.copyOf(read);
        quick.update(dialogs.values());
        return List.copyOf(diagnostics);
    }

    /** The dialogs loaded. */
    public Set<ContentId> ids() {
        return dialogs.keySet();
    }

    /** The Quick Actions key, to be registered for the joins and quits it draws for. */
    public QuickDialogs quick() {
        return quick;
    }

    /** Opens a dialog that is on the Quick Actions key, as its launcher's button asks. */
    public boolean openQuick(Player viewer, ContentId id) {
        return quick.open(viewer, id);
    }

    /** Stops drawing for the key and forgets what was shown. */
    public void close() {
        quick.close();
        shown.clear();
    }

    /**
     * Shows a dialog to a player, unless they may not see it or a listener cancels its
     * {@link DialogOpenEvent}.
     */
    public boolean show(Player viewer, ContentId id) {
        Optional<String> json = visibleJson(viewer, id, Map.of());
        if (json.isEmpty() || !remember(viewer, new Shown(id, Map.of()), true)) return false;
        // Through the server's own packet, or else the game's /dialog command.
        if (!DialogPackets.show(viewer, json.get())) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "dialog show " + viewer.getName() + " " + json.get());
        }
        return true;
    }

    /** The dialog as drawn for a player who is still joining, or null when it is no longer loaded. */
    String drawJoining(Player standIn, DialogInfo info) {
        return visibleJson(standIn, info.id(), Map.of()).orElse(null);
    }

    /** The dialog last shown to the player, if any. */
    Optional<Shown> lastShown(Player viewer) {
        return Optional.ofNullable(shown.get(viewer.getUniqueId()));
    }

    /**
     * Records the dialog as the one last shown to the player. Announced, a {@link DialogOpenEvent}
     * comes first, and a cancelled one records nothing.
     *
     * @return whether it was recorded
     */
    boolean remember(Player viewer, Shown dialog, boolean announce) {
        if (announce) {
            DialogOpenEvent open = new DialogOpenEvent(viewer, dialog.id(), dialog.values(), false);
            plugin.getServer().getPluginManager().callEvent(open);
            if (open.isCancelled()) return false;
        }
        shown.put(viewer.getUniqueId(), dialog);
        return true;
    }

    /** The dialog, if it is loaded and the player may see it. */
    Optional<DialogInfo> info(Player viewer, ContentId id) {
        DialogInfo info = dialogs.get(id);
        if (info == null || info.permission().isPresent() && !viewer.hasPermission(info.permission().get())) {
            return Optional.empty();
        }
        return Optional.of(info);
    }

    /** The dialog's JSON as this player sees it with these answers, if they may see it. */
    Optional<String> visibleJson(Player viewer, ContentId id, Map<String, String> answers) {
        Optional<DialogInfo> info = info(viewer, id);
        if (info.isEmpty()) return Optional.empty();
        Map<String, String> known = new HashMap<>(values.apply(viewer));
        known.putAll(answers);
        known.putIfAbsent("player", viewer.getName());
        JsonElement dialog = JsonParser.parseString(info.get().json());
        keep(dialog, condition -> DialogConditions.test(condition, name -> Optional.ofNullable(known.get(name)),
                viewer::hasPermission));
        // Values go into JSON text, so they are written as JSON text is.
        Map<String, String> escaped = new HashMap<>();
        known.forEach((name, value) -> {
            String quoted = new JsonPrimitive(value).toString();
            escaped.put(name, quoted.substring(1, quoted.length() - 1));
        });
        return Optional.of(DialogIcons.fill(OverlayRuntime.fill(dialog.toString(), escaped, viewer), this::icon));
    }

    /** A command the player runs from the dialog last shown to them is a click on it, which a listener may cancel. */
    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player viewer = event.getPlayer();
        String command = event.getMessage().substring(1);
        quick.adopt(viewer, command);
        Optional<Shown> last = lastShown(viewer);
        if (last.isEmpty()) return;
        Optional<String> json = visibleJson(viewer, last.get().id(), last.get().values());
        if (json.isEmpty() || !DialogLinks.runsCommand(json.get(), command)) return;
        DialogClickEvent click = new DialogClickEvent(viewer, last.get().id(), last.get().values(), command);
        plugin.getServer().getPluginManager().callEvent(click);
        if (click.isCancelled()) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        shown.remove(event.getPlayer().getUniqueId());
    }

    /** An icon by its id or its name. */
    private Optional<DialogIcons.Icon> icon(String key) {
        Optional<IconInfo> info = ContentId.parse(key).flatMap(icons::info).or(() -> icons.info(key));
        return info.map(icon -> new DialogIcons.Icon(icon.character(), icon.width()));
    }

    /** Leaves out the parts whose condition does not hold, and the conditions of those kept. */
    private static void keep(JsonElement element, Predicate<String> holds) {
        if (element.isJsonArray()) element.getAsJsonArray().asList().removeIf(part -> !kept(part, holds));
        else if (element.isJsonObject()) element.getAsJsonObject().asMap().values().removeIf(part -> !kept(part, holds));
    }

    private static boolean kept(JsonElement part, Predicate<String> holds) {
        if (part.isJsonObject() && part.getAsJsonObject().remove(CONDITION) instanceof JsonPrimitive condition
                && !holds.test(condition.getAsString())) {
            return false;
        }
        keep(part, holds);
        return true;
    }

    /** What is wrong with the first condition in the dialog that cannot be read, or null. */
    private static String unreadableCondition(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement part : element.getAsJsonArray()) {
                String wrong = unreadableCondition(part);
                if (wrong != null) return wrong;
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> part : element.getAsJsonObject().entrySet()) {
                String wrong = part.getKey().equals(CONDITION) && part.getValue().isJsonPrimitive()
                        ? unreadable(part.getValue().getAsString()) : unreadableCondition(part.getValue());
                if (wrong != null) return wrong;
            }
        }
        return null;
    }

    private static String unreadable(String condition) {
        try {
            DialogConditions.test(condition, name -> Optional.empty(), permission -> false);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }
}
