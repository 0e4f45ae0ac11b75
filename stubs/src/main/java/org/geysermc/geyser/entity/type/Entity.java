/*
 * Stand-in for Geyser's entity (Geyser is another plug-in, not served here): a Java entity as one Bedrock player's
 * game draws it, vanilla or custom. A metadata update is printed as that player was shown it.
 */
package org.geysermc.geyser.entity.type;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.geysermc.geyser.api.entity.data.GeyserEntityDataType;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.session.GeyserSession;

public class Entity implements GeyserEntity {
    private final GeyserSession session;
    private final long geyserId;
    private final UUID uuid;
    private final String identifier;
    private final Set<EntityFlag> flags = EnumSet.noneOf(EntityFlag.class);
    private final Map<String, Object> overrides = new TreeMap<>();

    public Entity(GeyserSession session, long geyserId, UUID uuid, String identifier) {
        this.session = session;
        this.geyserId = geyserId;
        this.uuid = uuid;
        this.identifier = identifier;
    }

    @Override
    public long geyserId() { return geyserId; }

    public UUID uuid() { return uuid; }

    @Override
    public <T> void override(GeyserEntityDataType<T> type, T value) { overrides.put(type.toString(), value); }

    public boolean getFlag(EntityFlag flag) { return flags.contains(flag); }

    public void setFlag(EntityFlag flag, boolean value) {
        if (value) flags.add(flag);
        else flags.remove(flag);
    }

    public void updateBedrockMetadata() { session.shown("bedrock metadata " + this); }

    @Override
    public String toString() {
        return identifier + " #" + geyserId + (flags.contains(EntityFlag.INVISIBLE) ? " invisible" : " visible")
            + (overrides.isEmpty() ? "" : " " + overrides);
    }
}
