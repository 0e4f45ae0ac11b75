package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.TextEffectInfo;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// The rich-text tags that paint a run of text in an effect's colour.
///
/// {@snippet lang=text :
/// <fx:ember>burning</fx>
/// }
///
/// A known, allowed name becomes the effect's fixed colour from the tag on.
/// An unknown name, or an effect the caller has not cleared, stays as written.
/// Who may use which effect is the caller's business, handed in as a predicate.
public final class TextEffectTags {

    /// An opening `<fx:name>` or `<fx:family:name>` tag, or a closing `</fx>`;
    /// matched case-insensitively.
    private static final Pattern TAG = Pattern.compile(
            "<fx:(?<name>[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,64}|[a-z0-9_./-]{1,64})>|</fx>",
            Pattern.CASE_INSENSITIVE);

    /// The legacy reset code.
    static final String RESET = "§r";

    private TextEffectTags() {}

    /// Whether [text] could hold a tag. A cheap gate so text without `<fx:`
    /// skips the pattern altogether.
    public static boolean mightMatch(String text) {
        // The text is lowercased because the pattern ignores case, so `<FX:` must also pass the
        // gate.
        return text != null && text.toLowerCase(Locale.ROOT).contains("<fx:");
    }

    /// [text] with each known, allowed tag replaced by the effect's legacy
    /// colour, and each closing tag after one replaced by a reset.
    ///
    /// [find] resolves a lowercased tag name. [allowed] is the caller's say on
    /// whether this effect may colour this text; a refused tag is kept as typed.
    public static String format(String text, Function<String, Optional<TextEffectInfo>> find,
                                Predicate<TextEffectInfo> allowed) {
        if (!mightMatch(text)) {
            // Null text comes back as an empty string, never null.
            return text == null ? "" : text;
        }
        Matcher m = TAG.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        int last = 0;
        // Whether a colour is open; a closing tag becomes a reset only then and
        // otherwise stays as typed.
        boolean open = false;
        while (m.find()) {
            out.append(text, last, m.start());
            last = m.end();
            if (m.group("name") == null) {
                // A closing tag with no colour open is kept as typed.
                out.append(open ? RESET : m.group());
                open = false;
                continue;
            }
            // The pattern ignores case, but find is only ever given a lowercase name.
            Optional<TextEffectInfo> effect = find.apply(m.group("name").toLowerCase(Locale.ROOT));
            if (effect.isEmpty() || !allowed.test(effect.get())) {
                // A refused tag is kept as typed and leaves an open colour open.
                out.append(m.group());
                continue;
            }
            // A second opening tag just switches colour, with no reset between.
            out.append(legacy(effect.get().color()));
            open = true;
        }
        out.append(text, last, text.length());
        // An unclosed colour is reset at the end so it does not carry into whatever follows.
        if (open) {
            out.append(RESET);
        }
        return out.toString();
    }

    /// [text] under the effect's colour, with the formatting reset after it.
    public static String apply(TextEffectInfo effect, String text) {
        return legacy(effect.color()) + (text == null ? "" : text) + RESET;
    }

    /// [color] as a legacy `§x` code, each hex digit behind its own `§`.
    public static String legacy(String color) {
        // The colour is not checked here. For example, "#ff8800" gives "§x§f§f§8§8§0§0".
        String hex = color.startsWith("#") ? color.substring(1) : color;
        StringBuilder out = new StringBuilder("§x");
        for (char c : hex.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append('§').append(c);
        }
        return out.toString();
    }

}
