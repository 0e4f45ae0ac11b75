/* Stand-in for the Bedrock protocol library (Geyser's, not served here): an entity's metadata flags. */
package org.cloudburstmc.protocol.bedrock.data.entity;

public enum EntityFlag {
    INVISIBLE
}
