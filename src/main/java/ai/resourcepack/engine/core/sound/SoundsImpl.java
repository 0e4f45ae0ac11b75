package ai.resourcepack.engine.core.sound;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.SoundInfo;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.core.pack.PackContributor;
import ai.resourcepack.engine.core.pack.PackFiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * The named sounds of the {@code sounds/} definitions, each an Ogg Vorbis file beside its definition:
 *
 * <pre>
 * file: roar.ogg   the file in sounds/ (default: the id's path with .ogg)
 * volume: 1        how loud it plays unless told otherwise (default 1)
 * pitch: 1         (default 1)
 * length: 2.5      seconds, which music needs; read from the file when not given
 * </pre>
 *
 * <p>The pack gets each file as {@code assets/<namespace>/sounds/<path>.ogg} and the event
 * {@code <namespace>:<path>} for it in that namespace's {@code sounds.json}.
 */
public final class SoundsImpl implements Sounds, PackContributor {

    /** One sound and the file it plays. */
    private record Entry(SoundInfo info, byte[] file) {
    }

    private volatile Map<ContentId, Entry> sounds = Map.of();

    /** Reads the sound definitions and their files and serves them from now on; says what was wrong. */
    public List<Diagnostic> replace(LoadReport loaded) {
        Map<ContentId, Entry> read = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        PackFiles files = new PackFiles(loaded);
        for (ContentDefinition definition : loaded.definitions(ContentKind.SOUND)) {
            ContentId id = definition.id();
            DefinitionNode body = definition.body();
            String file = "sounds/" + body.string("file").map(String::trim).orElse(id.path() + ".ogg");
            byte[] bytes = files.read(id.namespace(), file).orElse(null);
            if (bytes == null) {
                diagnostics.add(Diagnostic.error(definition.origin(), id.path(), "No sound file at " + id.namespace() + "/"
                        + file + ". Skipped."));
                continue;
            }
            Optional<OggInfo> ogg = OggInfo.read(bytes);
            if (ogg.isEmpty() || !ogg.get().vorbis()) {
                diagnostics.add(Diagnostic.warning(definition.origin(), id.path(), file + " is not Ogg Vorbis, the only"
                        + " sound file the game plays."));
            }
            double length = body.decimal("length").orElse(ogg.map(OggInfo::seconds).orElse(0d));
            read.put(id, new Entry(new SoundInfo(id, id.toString(), body.decimal("volume").orElse(1d).floatValue(),
                    body.decimal("pitch").orElse(1d).floatValue(), length), bytes));
        }
        // In load order, so that the same content writes the same sounds.json.
        sounds = Collections.unmodifiableMap(read);
        return List.copyOf(diagnostics);
    }

    /** Every sound's description, by id, for the music to check its tracks against. */
    public Map<ContentId, SoundInfo> table() {
        Map<ContentId, SoundInfo> table = new LinkedHashMap<>();
        sounds.forEach((id, entry) -> table.put(id, entry.info()));
        return table;
    }

    @Override
    public Collection<ContentId> ids() {
        return List.copyOf(sounds.keySet());
    }

    @Override
    public Optional<SoundInfo> info(ContentId id) {
        return Optional.ofNullable(id == null ? null : sounds.get(id)).map(Entry::info);
    }

    @Override
    public Optional<SoundInfo> info(String path) {
        return sounds.values().stream().map(Entry::info).filter(info -> info.id().path().equals(path)).findFirst();
    }

    @Override
    public boolean play(Player player, ContentId id) {
        Optional<SoundInfo> info = info(id);
        return info.isPresent() && play(player, id, info.get().volume(), info.get().pitch());
    }

    @Override
    public boolean play(Player player, ContentId id, float volume, float pitch) {
        Optional<SoundInfo> info = info(id);
        if (player == null || info.isEmpty()) {
            return false;
        }
        player.playSound(player.getLocation(), info.get().event(), SoundCategory.MASTER, volume, pitch);
        return true;
    }

    @Override
    public boolean playAt(Location at, ContentId id) {
        Optional<SoundInfo> info = info(id);
        return info.isPresent() && playAt(at, id, info.get().volume(), info.get().pitch());
    }

    @Override
    public boolean playAt(Location at, ContentId id, float volume, float pitch) {
        Optional<SoundInfo> info = info(id);
        if (at == null || at.getWorld() == null || info.isEmpty()) {
            return false;
        }
        at.getWorld().playSound(at, info.get().event(), SoundCategory.MASTER, volume, pitch);
        return true;
    }

    /**
     * Plays a sound to one player, coming from the player, so that it stays with them as they move;
     * in the music category, as it plays the music's tracks.
     */
    public boolean playFollowing(Player player, ContentId id) {
        Optional<SoundInfo> info = info(id);
        if (player == null || info.isEmpty()) {
            return false;
        }
        player.playSound(player, info.get().event(), SoundCategory.MUSIC, info.get().volume(), info.get().pitch());
        return true;
    }

    /** Writes each sound's file, and its event into the namespace's sounds.json beside those already there. */
    @Override
    public void contribute(Bundle bundle, LoadReport loaded, Contribution into) {
        Map<String, JsonObject> declared = new LinkedHashMap<>();
        for (Entry entry : sounds.values()) {
            ContentId id = entry.info().id();
            if (!bundle.namespaces().contains(id.namespace())) {
                continue;
            }
            JsonObject events = declared.computeIfAbsent("assets/" + id.namespace() + "/sounds.json", path -> events(into, path));
            JsonObject event = new JsonObject();
            JsonArray files = new JsonArray();
            files.add(id.toString());
            event.add("sounds", files);
            events.add(id.path(), event);
            into.add("assets/" + id.namespace() + "/sounds/" + id.path() + ".ogg", entry.file());
        }
        declared.forEach((path, events) -> into.add(path, events.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The events a sounds.json already holds; a broken one is replaced, with a warning. */
    private static JsonObject events(Contribution into, String path) {
        Optional<byte[]> written = into.read(path);
        try {
            if (written.isPresent()) {
                return JsonParser.parseString(new String(written.get(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (JsonParseException | IllegalStateException e) {
            into.warn("sounds-json", path, "Not a JSON object, so only the sounds of sounds/ are in it now.");
        }
        return new JsonObject();
    }
}
