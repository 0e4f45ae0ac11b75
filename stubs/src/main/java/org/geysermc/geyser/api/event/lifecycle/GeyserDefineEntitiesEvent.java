/* Stand-in for Geyser's API (another plug-in, not served here): fired once at Geyser's start to define custom entities. */
package org.geysermc.geyser.api.event.lifecycle;

import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;

public interface GeyserDefineEntitiesEvent {
    void register(CustomEntityDefinition definition);
}
