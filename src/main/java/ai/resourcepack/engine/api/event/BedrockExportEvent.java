package ai.resourcepack.engine.api.event;

import java.nio.file.Path;
import java.util.Optional;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired at the end of an export, after the bundle files settle, so a Bedrock-side consumer can
 * redeploy the fresh bundle.
 */
public final class BedrockExportEvent extends Event {

    /**
     * Bukkit needs both getHandlers and the static getHandlerList to return this same list.
     * Listeners register against it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Path pack;      // null when there was nothing to export
    private final Path mappings;  // null when the bundle carries no mapped items
    private final String version;
    private final boolean packChanged;
    private final boolean mappingsChanged;

    public BedrockExportEvent(Path pack, Path mappings, String version, boolean packChanged, boolean mappingsChanged) {
        this.pack = pack;
        this.mappings = mappings;
        this.version = version;
        this.packChanged = packChanged;
        this.mappingsChanged = mappingsChanged;
    }

    /** The exported {@code .mcpack}, if content was bundled. */
    public Optional<Path> pack() {
        return Optional.ofNullable(pack);
    }

    /** The Geyser mappings file, if the bundle carries mapped items. */
    public Optional<Path> mappings() {
        return Optional.ofNullable(mappings);
    }

    /** The pack's manifest version, if any. */
    public Optional<String> version() {
        return Optional.ofNullable(version);
    }

    /** Whether the pack file changed in this export. */
    public boolean packChanged() {
        return packChanged;
    }

    /** Whether the mappings file changed in this export. */
    public boolean mappingsChanged() {
        return mappingsChanged;
    }

    /** Whether the pack or its mappings changed in this export. */
    public boolean changed() {
        // True when either flag is set. A listener can skip redeploying when this is false.
        return packChanged || mappingsChanged;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
