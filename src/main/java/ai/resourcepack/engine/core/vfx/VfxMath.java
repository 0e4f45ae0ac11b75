package ai.resourcepack.engine.core.vfx;

/**
 * Java ports of the JS math helpers the effects rely on — same operation
 * order — so a JS effect transcribes line for line.
 */
final class VfxMath {

    static final double DEG = Math.PI / 180;

    private VfxMath() {
    }

    /** JS {@code Math.hypot} — normalizes by the largest |arg|, robust to overflow. */
    static double hypot(double... xs) {
        double max = 0;
        boolean nan = false;
        double[] ys = new double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ys[i] = Math.abs(xs[i]);
            if (Double.isNaN(ys[i])) nan = true;
            else if (ys[i] > max) max = ys[i];
        }
        // Infinity is checked before NaN, so hypot(Infinity, NaN) is Infinity, as in JS.
        if (max == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
        if (nan) return Double.NaN;
        // All-zero or empty input returns 0 here, before the divide by max.
        if (max == 0) return 0;
        double sum = 0, comp = 0;
        for (double y : ys) {
            double n = y / max;
            double t = sum + (n * n - comp);   // Kahan-compensated sum of squares
            comp = t - sum - (n * n - comp);
            sum = t;
        }
        return Math.sqrt(sum) * max;
    }

    /**
     * Rounds halves toward positive infinity, as JS does: -2.5 gives -2.
     */
    static double round(double x) {
        return Math.round(x);
    }

    static double pow(double x, double y) {
        // StrictMath gives identical bits on every platform.
        return StrictMath.pow(x, y);
    }

    /**
     * Example: mod(-1, 360) is 359.
     */
    static double mod(double a, double n) {  // JS `((a % n) + n) % n` — result takes n's sign
        return (a % n + n) % n;
    }

    /** JS {@code >>> 0} with an int operand — zero-extends to an unsigned value. */
    static double unsigned(int x) {
        // Example: unsigned(-1) is 4294967295.
        return x & 0xFFFFFFFFL;
    }

    /** Truncates toward zero and keeps the low 32 bits, like JS {@code |0} for values within long range. */
    static int int32(double x) {
        // Example: int32(-3.7) is -3; int32(4294967297.0) is 1.
        return (int) (long) x;
    }

    /** Hamilton quaternion product a*b, {x,y,z,w}. */
    static double[] quatMul(double[] a, double[] b) {
        double ax = a[0], ay = a[1], az = a[2], aw = a[3];
        double bx = b[0], by = b[1], bz = b[2], bw = b[3];
        return new double[]{
            aw * bx + ax * bw + ay * bz - az * by,
            aw * by - ax * bz + ay * bw + az * bx,
            aw * bz + ax * by - ay * bx + az * bw,
            aw * bw - ax * bx - ay * by - az * bz};
    }

    /** Rotation of `angle` rad about `axis` (normalized here). */
    static double[] quatAxis(double[] axis, double angle) {
        double len = hypot(axis[0], axis[1], axis[2]);
        // A zero axis yields a zero vector part instead of NaN.
        if (len == 0) len = 1;
        double s = StrictMath.sin(angle / 2) / len;
        return new double[]{axis[0] * s, axis[1] * s, axis[2] * s, StrictMath.cos(angle / 2)};
    }

    /** YXZ Euler angles (degrees) → quaternion. */
    static double[] quatEuler(double[] deg) {
        // Product is Y·X·Z, so a rotated vector gets Z (roll) first, then X, then Y.
        return quatMul(quatMul(
            quatAxis(new double[]{0, 1, 0}, deg[1] * DEG),
            quatAxis(new double[]{1, 0, 0}, deg[0] * DEG)),
            quatAxis(new double[]{0, 0, 1}, deg[2] * DEG));
    }

    /** Rotate vector v by quaternion q. */
    static double[] quatRotate(double[] q, double[] v) {
        double x = q[0], y = q[1], z = q[2], w = q[3];
        // Computes q·(v,0); the return multiplies by q's conjugate, giving q·v·q⁻¹.
        double ix = w * v[0] + y * v[2] - z * v[1];
        double iy = w * v[1] + z * v[0] - x * v[2];
        double iz = w * v[2] + x * v[1] - y * v[0];
        double iw = -x * v[0] - y * v[1] - z * v[2];
        return new double[]{
            ix * w + iw * -x + iy * -z - iz * -y,
            iy * w + iw * -y + iz * -x - ix * -z,
            iz * w + iw * -z + ix * -y - iy * -x};
    }

    /** The rotation taking +Y onto {@code dir} — orients a cylinder's unit axis. */
    static double[] quatAlong(double[] dir) {
        double len = hypot(dir[0], dir[1], dir[2]);
        if (len < 1e-6) return new double[]{0, 0, 0, 1};
        double[] d = {dir[0] / len, dir[1] / len, dir[2] / len};
        double dot = d[1];  // dot with +Y
        if (dot > 0.999999) return new double[]{0, 0, 0, 1};
        // Opposite to +Y the cross product vanishes, so the axis is chosen explicitly; 180° about
        // X maps +Y to -Y.
        if (dot < -0.999999) return new double[]{1, 0, 0, 0};  // 180° about X
        // Y×d is (d.z, 0, -d.x), perpendicular to both.
        return quatAxis(new double[]{d[2], 0, -d[0]}, StrictMath.acos(dot));  // Y×d
    }

    static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] mul(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k, a[2] * k};
    }

    static double length(double[] a) {
        return hypot(a[0], a[1], a[2]);
    }

    /** Mulberry32 pseudo-random generator. */
    static final class Mulberry {
        private int a;

        Mulberry(double seed) {
            // The seed keeps only its low 32 bits, like JS `|0`.
            this.a = int32(seed);
        }

        /** Next value in [0, 1). */
        double next() {
            // Int arithmetic wraps mod 2^32, matching JS Math.imul and `|0`.
            a += 0x6D2B79F5;
            int t = (a ^ (a >>> 15)) * (1 | a);
            t = (t + (t ^ (t >>> 7)) * (61 | t)) ^ t;
            // Dividing by 2^32 keeps the result below 1.
            return unsigned(t ^ (t >>> 14)) / 4294967296.0;
        }
    }

    /** Integer hash of a 3D cell, mapped to [0, 1). */
    static double hash3(int i, int j, int k) {
        // The first constant does not fit an int, so the sum is a long and int32 wraps it; the
        // other sums wrap in int.
        int h = int32(i + 0x9E3779B9L) * -2048144789
            ^ (j + 0x7F4A7C15) * -1028477387
            ^ (k + 0x165667B1) * 668265263;
        h = (h ^ (h >>> 15)) * 739982445;
        h = (h ^ (h >>> 12)) * 695872825;
        return unsigned(h ^ (h >>> 15)) / 4294967296.0;
    }

    /** Uniform random direction on the unit sphere: uniform height, then uniform azimuth. */
    static double[] randomDir(Mulberry r) {
        // A uniform height gives equal area per band, so directions are uniform; Y is the height
        // axis.
        double z = r.next() * 2 - 1;
        double a = r.next() * Math.PI * 2;
        double s = Math.sqrt(1 - z * z);
        return new double[]{s * StrictMath.cos(a), z, s * StrictMath.sin(a)};
    }
}
