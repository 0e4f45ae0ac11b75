package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.OverlayInfo;
import ai.resourcepack.engine.core.serve.PromptText;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The HUDs in {@code hud/}, drawn in the boss bar at the top of the screen, and the values players
 * have that HUDs and scoreboards fill into their {@code {key}} placeholders.
 *
 * <pre>
 * auto: true                 # shown to everyone who joins (the default)
 * runs:                      # the pieces of text; a plain string starts at the middle
 *   - "&amp;6:coin: {coins}"
 *   - {text: "&amp;7{rank}", x: -120}
 * boxes:                     # optional: lay runs out side by side or stacked
 *   - {x: 0, pivot: 0.5, row: true, gap: 6, items: [0, 1]}
 * </pre>
 *
 * <p>Every HUD a player has shown is one title: each run is moved to its place with room glyphs,
 * and the pen is moved back after it, so the title as a whole takes no room and is centred on
 * nothing.
 */
public final class OverlayRuntime implements ai.resourcepack.engine.api.Overlays, Listener {

  /** A {@code {key}} placeholder; group 1 is the key. */
  private static final Pattern KEY = Pattern.compile("\\{([A-Za-z0-9_.:-]+)}");

  private final Icons icons;

  /** The server's own Adventure, or empty where boss bars go through Bukkit's. */
  private final Optional<AdventureBossBars> adventure = AdventureBossBars.find();

  private volatile Map<ContentId, OverlayInfo> overlays = Map.of();
  private final Map<UUID, Set<ContentId>> shown = new ConcurrentHashMap<>();
  private final Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();
  private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();

  public OverlayRuntime(Icons icons) {
    this.icons = icons;
  }

  /**
   * Reads the HUDs in the report and swaps them in: a HUD that is gone comes off every screen, a
   * new automatic one goes on, and everyone's is drawn again.
   *
   * @return what was wrong
   */
  public List<Diagnostic> replace(LoadReport report) {
    List<Diagnostic> diagnostics = new ArrayList<>();
    Map<ContentId, OverlayInfo> next = new HashMap<>();
    for (ContentDefinition definition : report.definitions(ContentKind.HUD)) {
      OverlayInfo info = parse(definition, diagnostics);
      if (info != null) next.put(info.id(), info);
    }
    Map<ContentId, OverlayInfo> before = overlays;
    overlays = Map.copyOf(next);
    for (Player player : Bukkit.getOnlinePlayers()) {
      Set<ContentId> ids = shown.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet());
      ids.retainAll(next.keySet());
      for (OverlayInfo info : next.values()) {
        if (info.automatic() && !before.containsKey(info.id())) ids.add(info.id());
      }
      draw(player);
    }
    return diagnostics;
  }

  private static OverlayInfo parse(ContentDefinition definition, List<Diagnostic> diagnostics) {
    DefinitionNode body = definition.body();
    List<OverlayInfo.Run> runs = new ArrayList<>();
    Object raw = body.raw("runs");
    for (Object entry : raw instanceof List<?> list ? list : raw == null ? List.of() : List.of(raw)) {
      if (entry instanceof Map<?, ?> map) {
        DefinitionNode run = DefinitionNode.of(map);
        runs.add(new OverlayInfo.Run(run.string("text").orElse(""), run.integer("x").orElse(0)));
      } else if (entry != null && !(entry instanceof List<?>)) {
        runs.add(new OverlayInfo.Run(entry.toString(), 0));
      }
    }
    if (runs.isEmpty()) {
      diagnostics.add(Diagnostic.error(definition.origin(), definition.id().path(),
          "runs: has nothing in it, so there is no HUD to show."));
      return null;
    }
    List<OverlayInfo.Box> boxes = new ArrayList<>();
    for (DefinitionNode box : body.nodes("boxes")) {
      List<OverlayInfo.Box.Item> items = new ArrayList<>();
      Object written = box.raw("items");
      for (Object item : written instanceof List<?> list ? list : written == null ? List.of() : List.of(written)) {
        if (item instanceof Map<?, ?> map) {
          DefinitionNode node = DefinitionNode.of(map);
          List<Integer> indexes = new ArrayList<>();
          for (String index : node.strings("runs")) {
            try {
              indexes.add(Integer.parseInt(index.trim()));
            } catch (NumberFormatException ignored) {
              // Not a run, so it places nothing.
            }
          }
          items.add(new OverlayInfo.Box.Item(node.integer("box").orElse(-1), List.copyOf(indexes)));
        } else if (item instanceof Number run) {
          items.add(new OverlayInfo.Box.Item(-1, List.of(run.intValue())));
        }
      }
      boxes.add(new OverlayInfo.Box(box.integer("x").orElse(0), box.decimal("pivot").orElse(0.5),
          box.bool("row").orElse(true), box.integer("gap").orElse(0), box.integer("pad").orElse(0),
          box.integer("min").orElse(0), box.decimal("align").orElse(0.0), List.copyOf(items)));
    }
    return new OverlayInfo(definition.id(), body.string("name").orElse(definition.id().path()),
        body.bool("auto").orElse(true), List.copyOf(runs), List.copyOf(boxes));
  }

  /** Takes every HUD off every screen. */
  public void shutdown() {
    for (Player player : Bukkit.getOnlinePlayers()) clear(player);
    shown.clear();
    overlays = Map.of();
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Set<ContentId> ids = shown.computeIfAbsent(event.getPlayer().getUniqueId(), id -> ConcurrentHashMap.newKeySet());
    for (OverlayInfo info : overlays.values()) {
      if (info.automatic()) ids.add(info.id());
    }
    draw(event.getPlayer());
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    clear(event.getPlayer());
    shown.remove(id);
    values.remove(id);
  }


  //  Overlays


  @Override
  public Collection<ContentId> ids() {
    return overlays.keySet().stream().sorted().toList();
  }

  @Override
  public Optional<OverlayInfo> info(ContentId id) {
    return Optional.ofNullable(id == null ? null : overlays.get(id));
  }

  @Override
  public Optional<OverlayInfo> info(String name) {
    return overlays.values().stream().sorted((a, b) -> a.id().compareTo(b.id()))
        .filter(info -> info.name().equals(name) || info.id().toString().equals(name)).findFirst();
  }

  @Override
  public boolean show(Player player, ContentId id) {
    if (player == null || id == null || !overlays.containsKey(id)) return false;
    shown.computeIfAbsent(player.getUniqueId(), key -> ConcurrentHashMap.newKeySet()).add(id);
    draw(player);
    return true;
  }

  @Override
  public boolean show(Player player, String name) {
    return info(name).map(info -> show(player, info.id())).orElse(false);
  }

  @Override
  public boolean hide(Player player, ContentId id) {
    Set<ContentId> ids = player == null ? null : shown.get(player.getUniqueId());
    if (ids == null || !ids.remove(id)) return false;
    draw(player);
    return true;
  }

  @Override
  public boolean hide(Player player, String name) {
    return info(name).map(info -> hide(player, info.id())).orElse(false);
  }

  @Override
  public void hideAll(Player player) {
    shown.remove(player.getUniqueId());
    clear(player);
  }

  @Override
  public boolean isShowing(Player player, ContentId id) {
    return showing(player).contains(id);
  }

  @Override
  public Collection<ContentId> showing(Player player) {
    return new TreeSet<>(shown.getOrDefault(player.getUniqueId(), Set.of()));
  }

  @Override
  public void set(Player player, String name, String value) {
    Map<String, String> own = values.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
    if (value == null) own.remove(name);
    else own.put(name, value);
    if (!shown.getOrDefault(player.getUniqueId(), Set.of()).isEmpty()) draw(player);
  }

  @Override
  public Optional<String> value(Player player, String name) {
    return Optional.ofNullable(values.getOrDefault(player.getUniqueId(), Map.of()).get(name));
  }

  @Override
  public int width(String text) {
    return TextWidth.of(text);
  }

  @Override
  public String space(int pixels) {
    return Overlays.space(pixels);
  }

  @Override
  public String head(String playerName, String avatar) {
    // A profile by name, or with the skin texture it is drawn with.
    String profile;
    if (avatar == null || avatar.isBlank()) {
      profile = new JsonPrimitive(playerName).toString();
    } else {
      JsonObject object = new JsonObject();
      object.addProperty("name", playerName);
      object.addProperty("texture", avatar);
      profile = object.toString();
    }
    return Heads.token(profile, "#ffffff");
  }

  /** Every value a player has, for the scoreboards to fill in. */
  public Map<String, String> values(Player player) {
    return Map.copyOf(values.getOrDefault(player.getUniqueId(), Map.of()));
  }

  /**
   * The text with each {@code {key}} swapped for the player's value; {@code {player}} is their
   * name unless they have a value of that name. A key with no value stays as written.
   */
  public static String fill(String text, Map<String, String> values, Player player) {
    if (text == null || text.indexOf('{') < 0) return text;
    return KEY.matcher(text).replaceAll(key -> {
      String value = values.get(key.group(1));
      if (value == null && key.group(1).equals("player") && player != null) value = player.getName();
      return Matcher.quoteReplacement(value != null ? value : key.group());
    });
  }


  //  Drawing


  /** Draws every HUD the player has shown as one boss bar title, or takes the bar off when none is. */
  private void draw(Player player) {
    Map<String, String> published = values(player);
    StringBuilder title = new StringBuilder();
    for (ContentId id : showing(player)) {
      OverlayInfo info = overlays.get(id);
      if (info != null) title.append(compose(info, published, player));
    }
    if (title.length() == 0) {
      clear(player);
      return;
    }
    String text = title.toString();
    if (adventure.isPresent()) {
      String json = Heads.expand(JsonParser.parseString(
          ComponentSerializer.toString(TextComponent.fromLegacyText(text)))).toString();
      if (adventure.get().show(player, json)) return;
    }
    // Bukkit's own boss bar draws legacy text, where a head cannot be, so each leaves its room.
    String flat = Heads.flat(text);
    BossBar bar = bars.get(player.getUniqueId());
    if (bar == null) {
      bar = Bukkit.createBossBar(flat, BarColor.WHITE, BarStyle.SOLID);
      bar.setProgress(0);
      bar.addPlayer(player);
      bars.put(player.getUniqueId(), bar);
    } else {
      bar.setTitle(flat);
    }
  }

  private void clear(Player player) {
    adventure.ifPresent(found -> found.clear(player));
    BossBar bar = bars.remove(player.getUniqueId());
    if (bar != null) bar.removeAll();
  }

  /** One HUD's runs, each moved to its place, with the pen back where it started at the end. */
  private String compose(OverlayInfo info, Map<String, String> published, Player player) {
    int count = info.runs().size();
    String[] texts = new String[count];
    int[] ink = new int[count];
    boolean[] drawn = new boolean[count];
    for (int i = 0; i < count; i++) {
      String filled = fill(info.runs().get(i).text(), published, player);
      drawn[i] = !KEY.matcher(filled).find();
      texts[i] = icons.formatNow(TextEffectCatalogue.formatInstalled(PromptText.toLegacy(filled)));
      ink[i] = TextWidth.of(texts[i]);
    }
    OverlayBoxes.Layout layout = OverlayBoxes.layout(info.boxes(), ink, drawn);
    List<Integer> runs = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      if (drawn[i]) runs.add(i);
    }
    runs.sort((a, b) -> Integer.compare(start(info, layout, a), start(info, layout, b)));
    StringBuilder out = new StringBuilder();
    int pen = 0;
    for (int run : runs) {
      int start = start(info, layout, run);
      out.append(Overlays.space(start - pen)).append(texts[run]).append("\u00A7r");
      pen = start + ink[run];
    }
    return out.append(Overlays.shift(pen)).toString();
  }

  /** Where a run starts: where its box puts it, else its own x. */
  private static int start(OverlayInfo info, OverlayBoxes.Layout layout, int run) {
    Integer placed = layout.starts()[run];
    return placed != null ? placed : info.runs().get(run).x();
  }
}
