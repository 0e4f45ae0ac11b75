/* Stand-in for Geyser's API (another plug-in, not served here): a Bedrock player's connection. */
package org.geysermc.geyser.api.connection;

import java.util.UUID;

public interface GeyserConnection {
    String xuid();

    UUID javaUuid();
}
