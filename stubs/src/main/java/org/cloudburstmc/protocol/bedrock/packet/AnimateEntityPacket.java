/* Stand-in for the Bedrock protocol library (Geyser's, not served here): plays an animation on entities. */
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Has setters for the animation fields but no getters, unlike the protocol library's packet, which
 * has both; only toString shows the values set.
 */
public class AnimateEntityPacket implements BedrockPacket {
    private String animation;
    private String nextState;
    private String stopExpression;
    private int stopExpressionVersion;
    private String controller;
    private float blendOutTime;
    private final List<Long> runtimeEntityIds = new ArrayList<>();

    public void setAnimation(String animation) { this.animation = animation; }

    public void setNextState(String nextState) { this.nextState = nextState; }

    public void setStopExpression(String stopExpression) { this.stopExpression = stopExpression; }

    public void setStopExpressionVersion(int version) { this.stopExpressionVersion = version; }

    public void setController(String controller) { this.controller = controller; }

    public void setBlendOutTime(float blendOutTime) { this.blendOutTime = blendOutTime; }

    public List<Long> getRuntimeEntityIds() { return runtimeEntityIds; }

    @Override
    public String toString() {
        return "AnimateEntityPacket(animation=" + animation + ", nextState=" + nextState + ", stopExpression=" + stopExpression
            + ", stopExpressionVersion=" + stopExpressionVersion + ", controller=" + controller + ", blendOutTime=" + blendOutTime
            + ", runtimeEntityIds=" + runtimeEntityIds + ")";
    }
}
