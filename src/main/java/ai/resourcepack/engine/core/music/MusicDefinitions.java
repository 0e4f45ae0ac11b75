package ai.resourcepack.engine.core.music;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.MusicInfo;
import ai.resourcepack.engine.api.SoundInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Turn the parsed {@code music/} tree into a music table and the places where that music plays.
 *
 * <pre>
 * id: boss-battle
 * tracks: [studio:battle-1, studio:battle-2]   sound ids, {namespace}:{name} or a name in this namespace
 * shuffle: true          play a random order and not the same track twice in a row
 * loop: true             start again at the end (default true)
 * gap: 5                 seconds of silence between tracks (default 1, 0 to 600)
 * vanilla-music: false   let the vanilla music be heard while this plays (default false)
 * priority: 5            if two places cover the player, the higher wins
 * where:
 *   worlds: [arena, dungeon]
 *   regions: [throne_room]        WorldGuard regions, needs WorldGuard
 *   areas:
 *     - {world: world, from: [0, 60, 0], to: [100, 120, 100]}
 * </pre>
 *
 * <p>A music definition that names no places only plays when started by command.
 */
public final class MusicDefinitions {

    private MusicDefinitions() {
    }

    /** Parse {@code music} into the table, its places, and what was wrong with it. */
    public static Result parse(final LoadReport loaded, final Map<ContentId, SoundInfo> sounds) {
        final Map<ContentId, MusicInfo> music = new LinkedHashMap<>();
        final Map<ContentId, MusicPlace> places = new LinkedHashMap<>();
        final List<Diagnostic> diagnostics = new ArrayList<>();
        // A null report yields an empty result, with no music, places or diagnostics.
        if (loaded == null) {
            return new Result(Map.of(), Map.of(), List.of());
        }
        // With no sound table, every track counts as unknown and draws a warning unless it is a
        // studio sound.
        final Map<ContentId, SoundInfo> known = sounds == null ? Map.of() : sounds;
        for (final ContentDefinition definition : loaded.definitions(ContentKind.MUSIC)) {
            final DefinitionNode body = definition.body();
            final String origin = definition.origin();
            final String where = definition.id().path();

            final List<ContentId> tracks = new ArrayList<>();
            for (final String name : body.strings("tracks")) {
                // A name with a colon is a full id. Otherwise it takes the definition's namespace,
                // so "battle-1" in namespace studio becomes studio:battle-1.
                final Optional<ContentId> id = name.indexOf(':') >= 0
                        ? ContentId.parse(name.trim())
                        : ContentId.of(definition.id().namespace(), name.trim());
                if (id.isEmpty()) {
                    diagnostics.add(Diagnostic.warning(origin, where, "tracks: " + name + " is not a sound id."));
                    continue;
                }
                //   An unknown sound is warned about unless it is in the "studio" namespace; a known one
                //   is warned about when it has no length.
                final SoundInfo sound = known.get(id.get());
                if (sound == null) {
                    if (!id.get().namespace().equals("studio")) {
                        diagnostics.add(Diagnostic.warning(origin, where, "No sound called " + id.get()
                                + ". Declare it in sounds/, or it is skipped."));
                    }
                } else if (sound.length() <= 0d) {
                    diagnostics.add(Diagnostic.warning(origin, where, id.get() + " has no length, so the music"
                            + " stops after it. Give the sound a length:, or check its file is Ogg Vorbis."));
                }
                // Unknown and zero-length tracks are still kept. At play time a track whose length
                // lookup is negative, as an unknown sound's is, gets skipped.
                tracks.add(id.get());
            }
            // A definition with no usable tracks is dropped whole, so it is neither in the music
            // table nor among the places.
            if (tracks.isEmpty()) {
                diagnostics.add(Diagnostic.error(origin, where, "tracks: names no sounds, so there is"
                        + " nothing to play."));
                continue;
            }

            // No where: at all means NOWHERE without a warning; only an empty where: is warned
            // about.
            final MusicPlace place = body.node("where").map(node -> place(node, origin, where, diagnostics))
                    .orElse(MusicPlace.NOWHERE);
            // A gap of 900 becomes 600, -3 becomes 0, and NaN or infinity becomes 0.
            final MusicInfo info = MusicInfo.of(definition.id(), tracks,
                    body.bool("shuffle").orElse(false),
                    body.bool("loop").orElse(true),
                    clamp(body.decimal("gap").orElse(1d), 0d, 600d),
                    body.bool("vanilla-music").orElse(false),
                    body.integer("priority").orElse(0),
                    !place.nowhere());
            music.put(definition.id(), info);
            places.put(definition.id(), place);
        }
        // Map.copyOf keeps no insertion order. Anything that picks among entries has to break ties
        // itself, as placeMusic does by id.
        return new Result(Map.copyOf(music), Map.copyOf(places), List.copyOf(diagnostics));
    }

    private static MusicPlace place(final DefinitionNode node, final String origin, final String where,
                                    final List<Diagnostic> diagnostics) {
        // World names stay exactly as written, while region names are lowercased.
        final Set<String> worlds = new LinkedHashSet<>(node.strings("worlds"));
        final Set<String> regions = new LinkedHashSet<>();
        for (final String region : node.strings("regions")) {
            regions.add(region.toLowerCase(Locale.ROOT));
        }
        final List<MusicPlace.Box> areas = new ArrayList<>();
        for (final DefinitionNode area : node.nodes("areas")) {
            final Optional<String> world = area.string("world");
            final int[] from = corner(area.strings("from"));
            final int[] to = corner(area.strings("to"));
            // A broken area is skipped alone, and the other areas of the same place are kept.
            if (world.isEmpty() || from == null || to == null) {
                diagnostics.add(Diagnostic.warning(origin, where, "An area needs world:, from: [x, y, z] and"
                        + " to: [x, y, z]. That one is skipped."));
                continue;
            }
            areas.add(MusicPlace.Box.of(world.get(), from, to));
        }
        final MusicPlace place = new MusicPlace(Set.copyOf(worlds), Set.copyOf(regions), List.copyOf(areas));
        if (place.nowhere()) {
            diagnostics.add(Diagnostic.warning(origin, where, "where: names no worlds, regions or areas, so"
                    + " it only plays when started by command."));
        }
        return place;
    }

    private static int[] corner(final List<String> values) {
        // Exactly three values, or the corner is unusable.
        if (values.size() != 3) {
            return null;
        }
        final int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            try {
                // Floors to the block, so "12.9" gives 12 and "-0.5" gives -1. A cast of NaN gives
                // 0, and values beyond the int range are clamped to it.
                out[i] = (int) Math.floor(Double.parseDouble(values.get(i).trim()));
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static double clamp(final double value, final double min, final double max) {
        // A non-finite value falls to the minimum, not the maximum.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    /** The music, its places, and what was wrong with it. */
    public static final class Result {

        private final Map<ContentId, MusicInfo> music;
        private final Map<ContentId, MusicPlace> places;
        private final List<Diagnostic> diagnostics;

        Result(final Map<ContentId, MusicInfo> music, final Map<ContentId, MusicPlace> places,
               final List<Diagnostic> diagnostics) {
            this.music = music;
            this.places = places;
            this.diagnostics = diagnostics;
        }

        /** The music, by id. */
        public Map<ContentId, MusicInfo> music() {
            return music;
        }

        /** Where each piece of music plays, by the music's id. */
        Map<ContentId, MusicPlace> places() {
            return places;
        }

        /** Problems found while parsing. */
        public List<Diagnostic> diagnostics() {
            return diagnostics;
        }
    }
}
