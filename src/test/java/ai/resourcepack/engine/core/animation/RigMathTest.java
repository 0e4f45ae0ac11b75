/*
 * Checks the two steps RigMath takes to pose a rig part. sampleStep reads keyframe channels at a
 * time and returns nine floats; in these tests the rotation channel fills the first three floats
 * and the last three default to 1. composeStep then combines a parent matrix, a pivot and that
 * pose, and toTransformation splits the result into a display Transformation.
 */
package ai.resourcepack.engine.core.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.resourcepack.engine.api.Keyframe;

import java.util.List;
import java.util.Map;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RigMathTest {

    @Test
    void aChannelRunsBetweenItsKeyframesAsTheEarlierSaysAndHoldsItsEnds() {
        Map<String, List<Keyframe>> channels = Map.of("rotation", List.of(
                new Keyframe(0, 0, 0, 0, Keyframe.Interpolation.LINEAR),
                new Keyframe(1, 0, 90, 0, Keyframe.Interpolation.STEP),
                new Keyframe(2, 0, 0, 0, null)));
        // At 0.5 the LINEAR key at time 0 runs halfway from 0 to 90, giving 45.
        assertArrayEquals(new float[] {0, 45, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 0.5, 1));
        // At 1.9 the STEP key at time 1 holds 90 until the key at 2 instead of easing down toward
        // 0.
        assertArrayEquals(new float[] {0, 90, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 1.9, 1));
        // Past the last key, at 5, the channel holds that key's value, 0.
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 5, 1));
        // The last argument halves the result here, giving 22.5 instead of 45, while the scale
        // floats stay 1.
        assertArrayEquals(new float[] {0, 22.5f, 0, 0, 0, 0, 1, 1, 1}, RigMath.sampleStep(channels, 0.5, 0.5f));
    }

    @Test
    void aScaledPartKeepsAUnitTurnAtTheAngleItsStepAsksFor() {
        // The parent scales by 2 and the step asks for 90 degrees of yaw and a scale of 0.9375.
        // The result must carry a scale of 2 × 0.9375 = 1.875 and keep the rotation a unit
        // quaternion, so the scale is not folded into the turn.
        Matrix4f m = RigMath.composeStep(new Matrix4f().scale(2), new float[] {8, 0, 0},
                new float[] {0, 90, 0, 0, 0, 0, 0.9375f, 0.9375f, 0.9375f});
        Transformation t = RigMath.toTransformation(m);
        Quaternionf turn = t.getLeftRotation();
        assertEquals(1, turn.lengthSquared(), 1e-5);
        assertEquals(90, Math.toDegrees(turn.angle()), 1e-3);
        assertEquals(1.875f, t.getScale().x, 1e-5);
        assertEquals(1.875f, t.getScale().z, 1e-5);
        Vector3f front = turn.transform(new Vector3f(0, 0, 1));
        assertEquals(1, front.x, 1e-5, "a yaw of 90 turns the front from +z to +x");
    }
}
