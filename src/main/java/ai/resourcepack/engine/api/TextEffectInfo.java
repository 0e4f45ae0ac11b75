package ai.resourcepack.engine.api;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A registered text effect — a colour applied to text, by id.
 */
public final class TextEffectInfo {

    /** Where a text effect came from. */
    public enum Source {
        /** Declared in content. */
        CONTENT,
        /** Authored in the studio. */
        STUDIO
    }

    private final ContentId id;
    private final String name;
    private final String color;
    private final Source source;
    private final String preset;

    /**
     * Builds a text-effect description. A {@code null} or blank {@code name} falls
     * back to {@code id.path()}; a {@code null} or blank {@code preset} means none.
     *
     * @param id     the content id
     * @param name   the display name
     * @param color  the colour, {@code #RRGGBB}
     * @param source the origin
     * @param preset the preset, or {@code null} for none
     */
    public TextEffectInfo(ContentId id, String name, String color, Source source, String preset) {
        // The id is checked first because the name fallback below dereferences it.
        this.id = Objects.requireNonNull(id, "id");
        this.name = name == null || name.isBlank() ? id.path() : name;
        // Lowercased once here, so color() and toString() always give lowercase hex. The format
        // itself is not checked.
        this.color = Objects.requireNonNull(color, "color").toLowerCase(Locale.ROOT);
        this.source = Objects.requireNonNull(source, "source");
        // Blank and null presets are both stored as null, so preset() is empty for either.
        this.preset = preset == null || preset.isBlank() ? null : preset;
    }

    /** The content id. */
    public ContentId id() {
        return id;
    }

    /** The display name. */
    public String name() {
        return name;
    }

    /** The colour as {@code #rrggbb}. */
    public String color() {
        return color;
    }

    /** The colour as an RGB int. */
    public int rgb() {
        // substring(1) drops the '#'; for example "#ff8000" gives 0xFF8000 = 16744448. A colour
        // not of that form makes parseInt throw.
        return Integer.parseInt(color.substring(1), 16);
    }

    /** The source — content vs studio. */
    public Source source() {
        return source;
    }

    /**
     * The preset name, or empty when there is none.
     *
     * @return the preset, or empty
     */
    public Optional<String> preset() {
        return Optional.ofNullable(preset);
    }

    @Override
    public String toString() {
        return id + " " + color;
    }
}
