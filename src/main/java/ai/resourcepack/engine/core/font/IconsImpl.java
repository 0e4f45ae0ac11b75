package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.IconInfo;
import ai.resourcepack.engine.api.Icons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The icons as last loaded, and as in the pack players were last sent: between a reload and the
 * next pack, {@link #formatNow} keeps to the glyphs players can already draw.
 */
public final class IconsImpl implements Icons {

  private volatile Map<ContentId, IconInfo> icons = Map.of();
  private volatile ChatShortcuts shortcuts = ChatShortcuts.of(List.of());
  private volatile ChatShortcuts installed = shortcuts;

  /** Takes in freshly loaded icons; {@link #installed()} marks them as in the pack. */
  public void replace(IconDefinitions.Result loaded) {
    Map<ContentId, IconInfo> next = new HashMap<>();
    List<IconInfo> all = new ArrayList<>();
    Map<Integer, Integer> widths = new HashMap<>();
    for (IconDefinitions.Icon icon : loaded.icons().values()) {
      next.put(icon.info().id(), icon.info());
      all.add(icon.info());
      widths.put(icon.info().character().codePointAt(0), icon.info().width());
    }
    icons = Map.copyOf(next);
    shortcuts = ChatShortcuts.of(all);
    TextWidth.glyphs(widths);
  }

  /** The icons last loaded are now in the pack players are sent. */
  public void installed() {
    installed = shortcuts;
  }

  /** The shortcuts of the icons last loaded. */
  ChatShortcuts shortcuts() {
    return shortcuts;
  }

  @Override
  public Collection<ContentId> ids() {
    return icons.keySet().stream().sorted().toList();
  }

  @Override
  public Optional<IconInfo> info(ContentId id) {
    return Optional.ofNullable(id == null ? null : icons.get(id));
  }

  @Override
  public Optional<IconInfo> info(String name) {
    return Optional.ofNullable(name == null ? null : shortcuts.get(name));
  }

  @Override
  public Optional<String> character(ContentId id) {
    return info(id).map(IconInfo::character);
  }

  @Override
  public String format(String text) {
    return shortcuts.replace(text, icon -> true);
  }

  @Override
  public String formatNow(String text) {
    return installed.replace(text, icon -> true);
  }
}
