/* Stand-in for Geyser's API (another plug-in, not served here): the entity data a plug-in may override. */
package org.geysermc.geyser.api.entity.data;

public final class GeyserEntityDataTypes {
    public static final GeyserEntityDataType<Float> SCALE = new GeyserEntityDataType<>("scale");

    private GeyserEntityDataTypes() {}
}
