package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** The built packs this server serves, and the per-player external-pack marks. */
public interface Packs {

    /** Every built pack. */
    List<BuiltPack> all();

    /** A pack by name. */
    Optional<BuiltPack> get(String name);

    /** A readable pack by name. */
    Optional<BuiltPack> readable(String name);

    /** The default bundle. */
    String defaultBundle();

    /** Marks a player as having a pack externally. */
    boolean markExternal(UUID player, String pack);

    /** Removes a player's external mark for a pack. */
    boolean unmarkExternal(UUID player, String pack);

    /** Whether a player is marked external for a pack. */
    boolean isExternal(UUID player, String pack);

}
