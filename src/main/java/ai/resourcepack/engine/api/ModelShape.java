package ai.resourcepack.engine.api;

import java.util.List;

/**
 * The cubes a model is made of, in blocks about the model's middle: each box is
 * {@code minX, minY, minZ, maxX, maxY, maxZ}.
 */
public record ModelShape(List<double[]> boxes) {

    /** Whether it has no cubes at all. */
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The box around every cube, as {@code minX, minY, minZ, maxX, maxY, maxZ}; all zero when empty. */
    public double[] bounds() {
        if (boxes.isEmpty()) {
            return new double[6];
        }
        double[] out = boxes.get(0).clone();
        for (double[] box : boxes) {
            for (int i = 0; i < 3; i++) {
                out[i] = Math.min(out[i], box[i]);
                out[i + 3] = Math.max(out[i + 3], box[i + 3]);
            }
        }
        return out;
    }
}
