/* Stand-in for Geyser's API (another plug-in, not served here): an entity as one Bedrock player's game holds it. */
package org.geysermc.geyser.api.entity.type;

import org.geysermc.geyser.api.entity.data.GeyserEntityDataType;

public interface GeyserEntity {
    long geyserId();

    <T> void override(GeyserEntityDataType<T> type, T value);
}
