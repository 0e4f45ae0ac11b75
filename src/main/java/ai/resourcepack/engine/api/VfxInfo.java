package ai.resourcepack.engine.api;

import java.util.Objects;
import java.util.Optional;

/**
 * A registered VFX production, played through {@link Vfx#play}.
 */
public final class VfxInfo {

    /** Where a VFX production came from. */
    public enum Source {
        /** Registered from content. */
        CONTENT,
        /** Registered by the studio. */
        STUDIO
    }

    private final ContentId id;
    private final String name;
    private final int durationTicks;
    private final Source source;
    private final String preset;

    /**
     * Builds a VFX description. A {@code null} or blank {@code name} falls back to
     * the id path; a {@code null} or blank {@code preset} means none.
     *
     * @param id            the content id
     * @param name          the display name
     * @param durationTicks declared duration in ticks
     * @param source        the origin
     * @param preset        the preset, or {@code null} for none
     */
    public VfxInfo(ContentId id, String name, int durationTicks, Source source, String preset) {
        // The id is checked first because the name fallback below calls id.path().
        this.id = Objects.requireNonNull(id, "id");
        this.name = name == null || name.isBlank() ? id.path() : name;
        // The duration is stored unchanged, with no clamping.
        this.durationTicks = durationTicks;
        this.source = Objects.requireNonNull(source, "source");
        // Null and blank presets are both stored as null, so preset() is empty for either.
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

    /** The declared duration in ticks. */
    public int durationTicks() {
        return durationTicks;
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
        // Shows the id and the declared duration, for example "(40 ticks)".
        return id + " (" + durationTicks + " ticks)";
    }
}
