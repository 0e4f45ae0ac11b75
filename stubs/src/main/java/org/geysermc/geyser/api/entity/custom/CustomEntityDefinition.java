/* Stand-in for Geyser's API (another plug-in, not served here): a custom Bedrock entity, by its identifier. */
package org.geysermc.geyser.api.entity.custom;

public interface CustomEntityDefinition {
    String identifier();

    static CustomEntityDefinition of(String identifier) {
        return () -> identifier;
    }
}
