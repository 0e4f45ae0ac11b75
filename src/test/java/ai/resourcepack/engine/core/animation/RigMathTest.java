package ai.resourcepack.engine.core.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ai.resourcepack.engine.api.Keyframe;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RigMathTest {

    @Test
    void aChannelRunsBetweenItsKeyframesAsTheEarlierSaysAndHoldsItsEnds() {
        Map<String, List<Keyframe>> channels = Map.of("rotation", List.of(
                new Keyframe(0, 0, 0, 0, Keyframe.Interpolation.LINEAR),
                new Keyframe(1, 0, 90, 0, Keyframe.Interpolation.STEP),
                new Keyframe(2, 0, 0, 0, null)));
        assertArrayEquals(new float[] {0, 45, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 0.5, 1));
        assertArrayEquals(new float[] {0, 90, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 1.9, 1));
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 5, 1));
        assertArrayEquals(new float[] {0, 22.5f, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 0.5, 0.5f));
    }
}
