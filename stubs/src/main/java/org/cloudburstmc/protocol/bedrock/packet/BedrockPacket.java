/* Stand-in for the Bedrock protocol library (Geyser's, not served here): a packet to a Bedrock game. */
package org.cloudburstmc.protocol.bedrock.packet;

public interface BedrockPacket {
}
