/*
 * Stand-in for Geyser's API (another plug-in, not served here): the Java server spawned an entity for a Bedrock
 * player; a handler may have it drawn as a custom entity and set it up before it spawns.
 */
package org.geysermc.geyser.api.event.java;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.entity.type.GeyserEntity;

public class ServerSpawnEntityEvent {
    private final GeyserConnection connection;
    private final UUID uuid;
    private CustomEntityDefinition definition;
    private final List<Consumer<GeyserEntity>> setUp = new ArrayList<>();

    public ServerSpawnEntityEvent(GeyserConnection connection, UUID uuid) {
        this.connection = connection;
        this.uuid = uuid;
    }

    public GeyserConnection connection() { return connection; }

    public UUID uuid() { return uuid; }

    public CustomEntityDefinition definition() { return definition; }

    public void definition(CustomEntityDefinition definition) { this.definition = definition; }

    public void preSpawnConsumer(Consumer<GeyserEntity> consumer) { setUp.add(consumer); }

    /** Runs the handlers' set-up on the entity about to spawn. */
    public void preSpawn(GeyserEntity entity) { setUp.forEach(consumer -> consumer.accept(entity)); }
}
