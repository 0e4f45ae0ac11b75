/*
 * Serves two commands: effects lists the Text Effects, or the presets when followed by presets,
 * and effect renders text through one effect. run dispatches on sub, and anything other than
 * effects is taken as a preview. The catalogue supplies ids, info and lookup by name,
 * TextEffectPresets supplies the presets, and TextEffectTags.apply does all the rendering.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.TextEffectInfo;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;
import ai.resourcepack.engine.core.textfx.TextEffectPresets;
import ai.resourcepack.engine.core.textfx.TextEffectTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;

/** {@code /rp effects} lists Text Effects and presets; {@code /rp effect} previews one. */
public final class TextEffectCommands implements Area {

  private final TextEffectCatalogue effects;

  public TextEffectCommands(TextEffectCatalogue effects) {
    this.effects = effects;
  }

  @Override
  public String title() {
    return "Text Effects";
  }

  @Override
  public List<Help> help() {
    return List.of(
        Help.of("effects", "each Text Effect, drawn in itself"),
        Help.of("effects", "presets", "the ready-made ones"),
        Help.of("effect", "<name> [text]", "text in an effect")
    );
  }

  @Override
  public List<String> signatures() {
    return List.of("effects", "effects presets", "effect");
  }

  @Override
  public boolean run(CommandSender sender, String sub, String[] args) {
    // Any other sub, which per signatures is effect, goes to preview.
    if ("effects".equals(sub)) {
      // presets is matched case-insensitively; any other second word still gives the plain list.
      if (args.length >= 2 && "presets".equalsIgnoreCase(args[1])) {
        return presets(sender);
      }
      return list(sender);
    }
    return preview(sender, args);
  }

  private boolean list(CommandSender sender) {
    List<ContentId> ids = effects.ids();
    if (ids.isEmpty()) {
      Reply.to(sender, "No Text Effects. Make one in Studio, or write one in a content folder's"
          + " text-effects/ (/rp effects presets lists the ready-made ones).");
      return true;
    }
    Reply.heading(sender, "Text Effects", Reply.plural(ids.size(), "effect") + ", write one as <fx:name>text</fx>");
    for (ContentId id : ids) {
      Optional<TextEffectInfo> info = effects.info(id);
      // An id without info is skipped, so fewer rows than the heading's count can appear.
      if (info.isEmpty()) {
        continue;
      }
      TextEffectInfo effect = info.get();
      // The source label is Studio for Studio effects, otherwise the preset key when there is one,
      // otherwise own code.
      String from = effect.source() == TextEffectInfo.Source.STUDIO ? "Studio"
          : effect.preset().map(p -> "preset " + p).orElse("own code");
      // The effect's name, drawn in the effect itself, is the sample.
      Reply.row(sender, id.toString(),
          effect.color() + " \u00b7 " + from + " \u00b7 " + TextEffectTags.apply(effect, effect.name()));
    }
    Reply.note(sender, "In chat: rpengine.chat.effects.all for all, or rpengine.chat.effects.<name> for one.");
    return true;
  }

  private boolean presets(CommandSender sender) {
    List<TextEffectPresets.Preset> all = TextEffectPresets.get().all();
    Reply.heading(sender, "Presets", Reply.plural(all.size(), "preset") + ", use one with preset: <key> in text-effects/");
    for (TextEffectPresets.Preset preset : all) {
      Reply.row(sender, preset.key(), preset.group() + " \u00b7 " + preset.blurb());
    }
    return true;
  }

  private boolean preview(CommandSender sender, String[] args) {
    if (args.length < 2) {
      Reply.to(sender, "/rp effect <name> [text]. /rp effects lists them.");
      return true;
    }
    // find takes the name as typed; the catalogue decides how it is matched.
    Optional<TextEffectInfo> effect = effects.find(args[1]);
    if (effect.isEmpty()) {
      Reply.to(sender, "No Text Effect called " + args[1] + ". /rp effects lists them.");
      return true;
    }
    // Words after the name are joined with single spaces, so /rp effect wave hello there renders
    // hello there; with no words, the effect's own name is the sample.
    String text = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
        : effect.get().name();
    // Sent through sendMessage rather than Reply, so the output is exactly the rendered text.
    sender.sendMessage(TextEffectTags.apply(effect.get(), text));
    return true;
  }

  @Override
  public List<String> complete(CommandSender sender, String sub, String[] args) {
    if ("effects".equals(sub) && args.length == 2) {
      return startingWith(List.of("presets"), args[1]);
    }
    if ("effect".equals(sub) && args.length == 2) {
      List<String> names = new ArrayList<>();
      for (ContentId id : effects.ids()) {
        names.add(id.toString());
      }
      return startingWith(names, args[1]);
    }
    return List.of();
  }

  private static List<String> startingWith(List<String> options, String typed) {
    // Case-insensitive prefix match; an empty word keeps every option.
    String prefix = typed.toLowerCase(Locale.ROOT);
    return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
  }
}
