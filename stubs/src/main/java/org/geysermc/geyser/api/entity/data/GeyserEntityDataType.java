/* Stand-in for Geyser's API (another plug-in, not served here): one kind of entity data, by name. */
package org.geysermc.geyser.api.entity.data;

public final class GeyserEntityDataType<T> {
    private final String name;

    GeyserEntityDataType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
