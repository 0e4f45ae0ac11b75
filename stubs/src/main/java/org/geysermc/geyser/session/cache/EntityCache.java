/* Stand-in for Geyser's entity cache (another plug-in, not served here): what one Bedrock player's game holds. */
package org.geysermc.geyser.session.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.geyser.entity.type.Entity;

public class EntityCache {
    private final Map<Long, Entity> byId = new ConcurrentHashMap<>();

    public Entity getEntityByGeyserId(long geyserId) { return byId.get(geyserId); }

    public Entity getEntityByUuid(UUID uuid) {
        for (Entity entity : byId.values()) if (entity.uuid().equals(uuid)) return entity;
        return null;
    }

    public void spawnEntity(Entity entity) { byId.put(entity.geyserId(), entity); }

    public void removeEntity(Entity entity) { byId.remove(entity.geyserId()); }
}
