package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.TextEffectInfo;
import ai.resourcepack.engine.api.TextEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The Text Effects an embedding server knows: the content-folder ones, plus whatever the studio
 * supplier yields.
 *
 * <p>{@link #find} resolves a name, {@link #apply} wraps a span, {@link #format} formats a whole
 * chat message. A server with its own chat formatting calls {@link #formatInstalled} to apply the
 * effects inside its own pipeline. */
public final class TextEffectCatalogue implements TextEffects {

    /** Set by {@link #install} so a server's chat pipeline can use the effects without wiring a
     *  {@link TextEffects} anywhere. Last install wins. */
    private static volatile TextEffectCatalogue installed;

    private final Supplier<Map<ContentId, TextEffectInfo>> studio;
    /**
     * Replaced whole, never changed in place, so a chat thread reads either the old map or the new
     * one.
     */
    private volatile Map<ContentId, TextEffectInfo> authored = Map.of();

    /** @param studio yields the studio's Text Effects on demand, or {@code null}. It is read live,
     *               so effects registered later are seen. A content-folder effect wins an id
     *               clash with one it yields. */
    public TextEffectCatalogue(Supplier<Map<ContentId, TextEffectInfo>> studio) {
        this.studio = studio;
    }

    /** Publishes this catalogue as the installed one, which
     *  {@link #formatInstalled(String)} formats against. */
    public void install() {
        // Static and volatile, so a chat thread sees the latest install without locking.
        installed = this;
    }

    /** Removes any catalogue {@link #install install()} published. */
    public static void uninstall() {
        installed = null;
    }

    /**
     * Formats the effect tags in {@code text} against the installed catalogue, or returns the input
     * unchanged (empty for {@code null}) when nothing is installed.
     *
     * <p>No permissions are checked here; that is the caller's business.
     */
    public static String formatInstalled(String text) {
        TextEffectCatalogue here = installed;
        // Reads the field once, so an uninstall between the check and the call cannot cause a null
        // dereference.
        return here == null ? (text == null ? "" : text) : here.format(text);
    }

    /** Replaces the content-folder Text Effects (on reload). */
    public void replaceAuthored(Map<ContentId, TextEffectInfo> effects) {
        // Copied, so later changes to the caller's map are not seen; Map.copyOf rejects null keys
        // and values.
        authored = Map.copyOf(effects);
    }

    /** The content-folder Text Effects. */
    public Map<ContentId, TextEffectInfo> authored() {
        return authored;
    }

    private Map<ContentId, TextEffectInfo> studio() {
        // Both a missing supplier and a supplier that yields null count as no studio effects.
        Map<ContentId, TextEffectInfo> got = studio == null ? null : studio.get();
        return got == null ? Map.of() : got;
    }

    @Override
    public List<ContentId> ids() {
        // Content-folder ids come first and studio ids already present are skipped, so each id
        // appears once; the sort by string form makes the order stable.
        List<ContentId> out = new ArrayList<>(authored.keySet());
        for (ContentId id : studio().keySet()) {
            if (!out.contains(id)) out.add(id);
        }
        out.sort(Comparator.comparing(ContentId::toString));
        return out;
    }

    @Override
    public Optional<TextEffectInfo> info(ContentId id) {
        if (id == null) return Optional.empty();
        TextEffectInfo own = authored.get(id);
        // The content-folder effect wins; the studio is only asked when it has none.
        return own != null ? Optional.of(own) : Optional.ofNullable(studio().get(id));
    }

    @Override
    public Optional<TextEffectInfo> find(String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        // Bare names are compared lower-cased, so a path stored with capitals is never matched by
        // name.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        if (wanted.contains(":")) {
            // A name with a colon is read only as a full id; an unparsable one finds nothing
            // rather than falling back to a bare path.
            return ContentId.parse(wanted).flatMap(this::info);
        }
        // A bare name resolves against the content folder first, then the studio. Among several
        // with that path in one source, the alphabetically first id wins, so the result does not
        // depend on map order.
        Optional<TextEffectInfo> own = byPath(authored, wanted);
        return own.isPresent() ? own : byPath(studio(), wanted);
    }

    private static Optional<TextEffectInfo> byPath(
            Map<ContentId, TextEffectInfo> effects, String path) {
        return effects.entrySet().stream()
                .filter(e -> e.getKey().path().equals(path))
                .min(Comparator.comparing(e -> e.getKey().toString()))
                .map(Map.Entry::getValue);
    }

    @Override
    public String apply(ContentId id, String text) {
        // An unknown id leaves the text unchanged, with null becoming "".
        return info(id).map(effect -> TextEffectTags.apply(effect, text))
                .orElse(text == null ? "" : text);
    }

    @Override
    public String format(String text) {
        // Applies every known effect, with no permission check.
        return format(text, effect -> true);
    }

    /** Formats every {@code :effect[...]:} tag whose effect {@code allowed} accepts: the catalogue
     *  knows the effects, not the senders' permissions, so the caller supplies the rule. */
    public String format(String text, Predicate<TextEffectInfo> allowed) {
        return TextEffectTags.format(text, this::find, allowed);
    }
}
