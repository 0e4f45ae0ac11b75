package ai.resourcepack.engine.core.animation;

import ai.resourcepack.engine.api.Keyframe;

import java.util.List;
import java.util.Map;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The arithmetic of rigs. A bone's step is nine values: its rotation in degrees about x, y and z,
 * its position in pixels (16 to a block) and its scale, each on x, y and z. Matrices are in blocks,
 * in the rig's own frame, whose front faces -z.
 */
public final class RigMath {

    /** The channels of a step, in the order of its values. */
    private static final String[] CHANNELS = {"rotation", "position", "scale"};
    /** A bone at rest. */
    private static final float[] REST = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    private RigMath() {
    }

    /**
     * The step the channels give at {@code t} seconds, pulled from rest by {@code weight} (1 for the
     * full step). A missing map or channel stays at rest.
     */
    public static float[] sampleStep(Map<String, List<Keyframe>> channels, double t, float weight) {
        float[] out = REST.clone();
        if (channels == null) return out;
        for (int c = 0; c < CHANNELS.length; c++) {
            List<Keyframe> frames = channels.get(CHANNELS[c]);
            if (frames == null || frames.isEmpty()) continue;
            float[] value = sample(frames, t);
            for (int i = 0; i < 3; i++) {
                int at = c * 3 + i;
                out[at] = REST[at] + (value[i] - REST[at]) * weight;
            }
        }
        return out;
    }

    /**
     * One channel at {@code t}: the first keyframe's value before it, the last one's after it, and
     * between two keyframes as the earlier one says.
     */
    private static float[] sample(List<Keyframe> frames, double t) {
        int next = 0;
        while (next < frames.size() && frames.get(next).time() <= t) next++;
        if (next == 0) return values(frames.get(0));
        if (next == frames.size()) return values(frames.get(next - 1));
        Keyframe a = frames.get(next - 1);
        Keyframe b = frames.get(next);
        if (a.interpolation() == Keyframe.Interpolation.STEP) return values(a);
        float p = (float) ((t - a.time()) / (b.time() - a.time()));
        float[] from = values(a);
        float[] to = values(b);
        float[] out = new float[3];
        if (a.interpolation() == Keyframe.Interpolation.SMOOTH) {
            // Catmull-Rom through the keyframes on either side; at the ends the end keyframe stands in.
            float[] before = values(frames.get(Math.max(0, next - 2)));
            float[] after = values(frames.get(Math.min(frames.size() - 1, next + 1)));
            for (int i = 0; i < 3; i++) {
                out[i] = 0.5f * (2 * from[i] + (to[i] - before[i]) * p
                        + (2 * before[i] - 5 * from[i] + 4 * to[i] - after[i]) * p * p
                        + (3 * from[i] - before[i] - 3 * to[i] + after[i]) * p * p * p);
            }
            return out;
        }
        for (int i = 0; i < 3; i++) out[i] = from[i] + (to[i] - from[i]) * p;
        return out;
    }

    private static float[] values(Keyframe frame) {
        return new float[] {frame.x(), frame.y(), frame.z()};
    }

    /**
     * The first {@code count} rows of two samples blended by {@code p} (0 gives {@code from}, 1 gives
     * {@code to}); a missing row stands at rest, and a row missing from both stays missing.
     */
    public static float[][] lerpProgram(float[][] from, float[][] to, int count, float p) {
        float[][] out = new float[count][];
        for (int row = 0; row < count; row++) {
            float[] a = row < from.length ? from[row] : null;
            float[] b = row < to.length ? to[row] : null;
            if (a == null && b == null) continue;
            if (a == null) a = REST;
            if (b == null) b = REST;
            out[row] = new float[REST.length];
            for (int i = 0; i < REST.length; i++) out[row][i] = a[i] + (b[i] - a[i]) * p;
        }
        return out;
    }

    /**
     * Applies a step to {@code m} about the pivot (in pixels): scaled, turned about x, then y, then z
     * (Blockbench's order), and moved by its position.
     */
    public static Matrix4f composeStep(Matrix4f m, float[] pivot, float[] values) {
        if (values == null) return m;
        float px = pivot == null ? 0 : pivot[0] / 16f;
        float py = pivot == null ? 0 : pivot[1] / 16f;
        float pz = pivot == null ? 0 : pivot[2] / 16f;
        return m.translate(px + values[3] / 16f, py + values[4] / 16f, pz + values[5] / 16f)
                .rotateZYX((float) Math.toRadians(values[2]), (float) Math.toRadians(values[1]),
                        (float) Math.toRadians(values[0]))
                .scale(values[6], values[7], values[8])
                .translate(-px, -py, -pz);
    }

    /**
     * The rig frame's matrix as an item display's transformation: the rig turned half round, so that
     * its front faces the way a yaw of 0 does, over a model that the display itself draws half turned.
     */
    public static Matrix4f toItemDisplaySpace(Matrix4f rig) {
        return new Matrix4f().rotateY((float) Math.PI).mul(rig).rotateY((float) Math.PI);
    }

    /** A display transformation of the matrix: its move, its turn and its scale along each axis. */
    public static Transformation toTransformation(Matrix4f m) {
        Vector3f scale = m.getScale(new Vector3f());
        // A bone scaled away to nothing has no turn left to read.
        Quaternionf turn = scale.x * scale.y * scale.z == 0 ? new Quaternionf() : m.getUnnormalizedRotation(new Quaternionf());
        return new Transformation(m.getTranslation(new Vector3f()), turn, scale, new Quaternionf());
    }
}
