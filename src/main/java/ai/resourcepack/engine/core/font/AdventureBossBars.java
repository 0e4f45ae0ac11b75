/*
 * Shows per-player boss bars and action bars by calling the server's Adventure classes through
 * reflection. find() resolves every class, method and enum constant once and returns empty if any
 * lookup fails; the instance keeps them for later calls. show() turns a JSON title into a
 * component with the Gson serializer, creates and shows one bar per player UUID the first time,
 * and only renames it afterwards; clear() forgets and hides that bar. show() and actionBar()
 * report any reflective or runtime failure as false.
 */
package ai.resourcepack.engine.core.font;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Boss bars and action bars through the server's own Adventure. Every member
 * is looked up by name, so the plugin links against no Adventure the server
 * does not already carry. Titles arrive as JSON components and go through
 * Adventure's Gson serializer.
 */
final class AdventureBossBars {

  private final Method deserialize;
  private final Object gson;
  private final Method create;
  private final Method rename;
  private final Method show;
  private final Method hide;
  private final Object white;
  private final Object progress;
  private final Method actionBar;

  /**
   * Keyed by player UUID. An entry means the bar was already shown to that player, so later titles
   * only rename it; clear() is what drops it.
   */
  private final Map<UUID, Object> bars = new ConcurrentHashMap<>();

  private AdventureBossBars(
      Method deserialize, Object gson, Method create, Method rename,
      Method show, Method hide, Object white, Object progress, Method actionBar) {
    this.deserialize = deserialize;
    this.gson = gson;
    this.create = create;
    this.rename = rename;
    this.show = show;
    this.hide = hide;
    this.white = white;
    this.progress = progress;
    this.actionBar = actionBar;
  }

  static Optional<AdventureBossBars> find() {
    try {
      Class<?> component = Class.forName("net.kyori.adventure.text.Component");
      Class<?> bar = Class.forName("net.kyori.adventure.bossbar.BossBar");
      Class<?> color = Class.forName("net.kyori.adventure.bossbar.BossBar$Color");
      Class<?> overlay = Class.forName("net.kyori.adventure.bossbar.BossBar$Overlay");
      Class<?> audience = Class.forName("net.kyori.adventure.audience.Audience");
      Class<?> serializer = Class.forName(
          "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer");

      // The show, hide and action bar methods below are invoked with a Player as receiver, so
      // Player must be an Adventure audience.
      if (!audience.isAssignableFrom(Player.class)) return Optional.empty();

      Object gson = serializer.getMethod("gson").invoke(null);
      Method deserialize = serializer.getMethod("deserialize", Object.class);

      // Static factory taking name, progress, colour and overlay; it is invoked with a null
      // receiver.
      Method create = bar.getMethod("bossBar", component, float.class, color, overlay);
      Method rename = bar.getMethod("name", component);
      Method show = audience.getMethod("showBossBar", bar);
      Method hide = audience.getMethod("hideBossBar", bar);
      Object white = color.getField("WHITE").get(null);
      Object progress = overlay.getField("PROGRESS").get(null);
      Method actionBar = audience.getMethod("sendActionBar", component);

      return Optional.of(new AdventureBossBars(
          deserialize, gson, create, rename, show, hide, white, progress, actionBar));
    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
      // No usable Adventure on this server.
      return Optional.empty();
    }
  }

  /**
   * Serializes the Bungee components to JSON and reuses the JSON path.
   */
  boolean show(Player viewer, BaseComponent[] title) {
    return show(viewer, ComponentSerializer.toString(title));
  }

  boolean show(Player viewer, String titleJson) {
    try {
      // Deserializing first means a malformed title fails before any bar is created or stored.
      Object name = deserialize.invoke(gson, titleJson);
      Object bar = bars.get(viewer.getUniqueId());
      if (bar == null) {
        // A new bar has progress 0.0, white colour and the progress overlay, so the title is its
        // only visible content.
        bar = create.invoke(null, name, 0.0f, white, progress);
        bars.put(viewer.getUniqueId(), bar);
        show.invoke(viewer, bar);
      } else {
        rename.invoke(bar, name);
      }
      return true;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
      return false;
    }
  }

  /** Sends a JSON component as the viewer's action bar through Adventure. */
  boolean actionBar(Player viewer, String json) {
    try {
      actionBar.invoke(viewer, deserialize.invoke(gson, json));
      return true;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
      return false;
    }
  }

  void clear(Player viewer) {
    // The entry is removed before hiding, so even if the hide fails, the next show() builds and
    // shows a fresh bar.
    Object bar = bars.remove(viewer.getUniqueId());
    if (bar == null) return;
    try {
      hide.invoke(viewer, bar);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
      // Best effort.
    }
  }
}
