/* Stand-in for Geyser's API (Geyser is another plug-in, not served here): the running Geyser, when there is one. */
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventBus;

public interface GeyserApi {
    /** The running Geyser; throws when none is on the server. */
    static GeyserApi api() {
        GeyserImpl running = GeyserImpl.getInstance();
        if (running == null) throw new IllegalStateException("Geyser is not running");
        return running;
    }

    /** The Bedrock player's connection, or null for anybody else. */
    GeyserConnection connectionByUuid(UUID uuid);

    EventBus eventBus();
}
