package ai.resourcepack.engine.core.armor3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pulls apart coplanar quads that share a plane and overlap, including rotated cuboids.
 *
 * Algorithm per overlapping pair:
 *   1. For each part, derive its rotation matrix and world-space corners (rotation about origin).
 *   2. For each pair of same-orientation faces within those worlds whose plane offsets coincide,
 *      project both quads onto the plane's 2D basis and intersect their polygons.
 *   3. Order the matching set by area descending and add cumulative stagger along the outward
 *      face axis so biggest part remains flush and the rest pull back.
 */
final class Armor3dSeparation {

    /** A degenerate axis (plane / line) gets a synthetic thickness so faces can be judged. */
    static final double FLAT_THICKNESS = 0.12;
    /** Per-iteration stagger. */
    private static final double STEP = 0.06;
    /** Plane bucket: faces in the same orientation whose plane offsets land in the same bucket are candidates. */
    private static final double EPS_PLANE = 0.01;
    /** Overlap area in the shared plane; smaller intersections are treated as touching borders, not nesting. */
    private static final double MIN_AREA = 0.05;
    /** Axis-length tolerance below which we treat the part as having an artificial thickness. */
    private static final double FLAT = 1e-6;
    /** Outward axis + sign keyed by the face name. */
    private static final Map<String, int[]> DIRS = dirs();

    /**
     * Axis 0..2 is x/y/z, and the sign is the outward direction. Insertion order fixes the face
     * order.
     */
    private static Map<String, int[]> dirs() {
        Map<String, int[]> m = new LinkedHashMap<>();
        m.put("west", new int[]{0, -1});
        m.put("east", new int[]{0, 1});
        m.put("down", new int[]{1, -1});
        m.put("up", new int[]{1, 1});
        m.put("north", new int[]{2, -1});
        m.put("south", new int[]{2, 1});
        return m;
    }

    private Armor3dSeparation() {
    }

    /** Mutable view over a part — points to the live arrays so edits land in the shared instance. */
    record Part(double[] from, double[] to, double[] rotation, double[] origin, Set<String> faces) {}

    /**
     * Mutates {@code parts} in place: coplanar-overlapping faces are pulled apart with cumulative stagger.
     * Zero-length axes are thickened to a tiny synthetic volume so degenerate plates participate.
     */
    static void separate(List<Part> parts) {
        for (Part p : parts) {
            for (int ax = 0; ax < 3; ax++) {
                // Only axes thinner than FLAT are thickened, centered on their midpoint, so from =
                // to = 4 becomes 3.94..4.06.
                if (Math.abs(p.to()[ax] - p.from()[ax]) > FLAT) continue;
                double mid = (p.from()[ax] + p.to()[ax]) / 2.0;
                p.from()[ax] = mid - FLAT_THICKNESS / 2;
                p.to()[ax] = mid + FLAT_THICKNESS / 2;
            }
        }
        // Up to three passes so chains of three+ same-plane parts all get pulled apart;
        // each pass re-runs detection on the adjusted geometry.
        for (int pass = 0; pass < 3; pass++) {
            // Faces are rebuilt from the arrays the previous pass mutated.
            List<Face[]> pairs = coplanarPairs(parts);
            // Stops early once nothing overlaps. After three passes, overlaps may still remain.
            if (pairs.isEmpty()) return;
            // Group every face that overlaps anything into one connected set so equidistant parts
            // fan out instead of leaving a tie nested.
            Map<String, String> parent = new LinkedHashMap<>();
            Map<String, Face> faceOf = new LinkedHashMap<>();
            for (Face[] pair : pairs) {
                for (Face f : pair) {
                    // A key is one face: part index, axis and side.
                    parent.putIfAbsent(key(f), key(f));
                    faceOf.put(key(f), f);
                }
                String ra = find(parent, key(pair[0]));
                String rb = find(parent, key(pair[1]));
                // Linking roots merges the two sets.
                if (!ra.equals(rb)) parent.put(ra, rb);
            }
            Map<String, List<Face>> groups = new LinkedHashMap<>();
            for (String k : parent.keySet()) {
                groups.computeIfAbsent(find(parent, k), r -> new ArrayList<>()).add(faceOf.get(k));
            }
            for (List<Face> members : groups.values()) {
                // Biggest first so it stays at its plane; ties broken by part index.
                members.sort((x, y) -> {
                    // Sorted by area descending; equal areas keep the lower part index first.
                    int c = Double.compare(y.area(), x.area());
                    return c != 0 ? c : Integer.compare(x.idx(), y.idx());
                });
                for (int i = 1; i < members.size(); i++) {
                    Face f = members.get(i);
                    Part p = parts.get(f.idx());
                    // Member i is pushed i·STEP further along its outward axis, so the
                    // second-biggest moves 0.06 and the third 0.12, and the biggest stays put.
                    if (f.side() > 0) p.to()[f.ax()] += i * STEP;
                    else p.from()[f.ax()] -= i * STEP;
                }
            }
        }
    }

    private static String key(Face f) {
        return f.idx() + ":" + f.ax() + ":" + f.side();
    }

    private static String find(Map<String, String> parent, String k) {
        while (!parent.get(k).equals(k)) k = parent.get(k);
        return k;
    }

    /** A face as part of one part: source part index, outward axis + side, plane normal, offset, and quad in world space. */
    private record Face(int idx, int ax, int side, double[] n, double off, double[][] poly, double area) {}

    /** Pure transform applied to the rest-orientation coordinates of a part; rotation is the identity for unrotated parts. */
    private interface Turn {
        double[] apply(double[] p);
    }

    private static Turn turnOf(Part part) {
        double[] r = part.rotation();
        if (r == null || (r[0] == 0 && r[1] == 0 && r[2] == 0)) return p -> p;
        // Rotation angles are in degrees.
        double x = r[0] * Math.PI / 180, y = r[1] * Math.PI / 180, z = r[2] * Math.PI / 180;
        double cx = Math.cos(x), sx = Math.sin(x);
        double cy = Math.cos(y), sy = Math.sin(y);
        double cz = Math.cos(z), sz = Math.sin(z);
        // R = Rx · Ry · Rz applied as p' = R·p about the origin.
        double[][] m = {
                {cy * cz, -cy * sz, sy},
                {cx * sz + sx * sy * cz, cx * cz - sx * sy * sz, -sx * cy},
                {sx * sz - cx * sy * cz, sx * cz + cx * sy * sz, cx * cy}};
        // The pivot falls back to the box center, which shifts after each pass has grown from/to.
        double[] o = originOf(part);
        return p -> {
            double[] d = {p[0] - o[0], p[1] - o[1], p[2] - o[2]};
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) out[i] = m[i][0] * d[0] + m[i][1] * d[1] + m[i][2] * d[2] + o[i];
            return out;
        };
    }

    private static double[] originOf(Part part) {
        if (part.origin() != null) return part.origin();
        return new double[]{
                (part.from()[0] + part.to()[0]) / 2,
                (part.from()[1] + part.to()[1]) / 2,
                (part.from()[2] + part.to()[2]) / 2};
    }

    private static List<Face> facesOf(int idx, Part part) {
        Turn turn = turnOf(part);
        double[] o = originOf(part);
        double[] f = part.from();
        double[] t = part.to();
        List<Face> out = new ArrayList<>();
        for (Map.Entry<String, int[]> d : DIRS.entrySet()) {
            if (!part.faces().contains(d.getKey())) continue;
            int ax = d.getValue()[0];
            int side = d.getValue()[1];
            // u and v are the other two axes in cyclic order, so ax = 1 gives u = 2 and v = 0.
            int u = (ax + 1) % 3;
            int v = (ax + 2) % 3;
            double[] p = new double[3];
            // Positive sides sit on to and negative sides on from.
            p[ax] = side > 0 ? t[ax] : f[ax];
            double[][] corners = {
                    {f[u], f[v]}, {t[u], f[v]}, {t[u], t[v]}, {f[u], t[v]}};
            double[][] poly = new double[4][];
            for (int i = 0; i < 4; i++) {
                // Each corner needs its own array, because the identity turn returns its input
                // unchanged and would otherwise alias all four corners.
                double[] q = p.clone();
                q[u] = corners[i][0];
                q[v] = corners[i][1];
                poly[i] = turn.apply(q);
            }
            // Turned outward normal: turn(center + side·axisUnit) − turn(center).
            double[] tip = o.clone();
            // A unit step from the pivot, turned, gives a unit-length outward normal, because
            // rotation keeps lengths.
            tip[ax] += side;
            double[] turnedTip = turn.apply(tip);
            double[] turnedO = turn.apply(o);
            double[] n = {turnedTip[0] - turnedO[0], turnedTip[1] - turnedO[1], turnedTip[2] - turnedO[2]};
            // off is the signed plane distance along n. Area is the unrotated u×v extent, which
            // rotation leaves unchanged.
            out.add(new Face(idx, ax, side, n, dot(n, poly[0]),
                    poly, (t[u] - f[u]) * (t[v] - f[v])));
        }
        return out;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Builds an orthonormal 2D basis (u, v) inside the plane perpendicular to {@code n}. */
    private static double[][] basis(double[] n) {
        // The helper axis is never nearly parallel to n, so the cross product cannot collapse to
        // zero.
        double[] u0 = cross(n, Math.abs(n[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0});
        double l = Math.sqrt(u0[0] * u0[0] + u0[1] * u0[1] + u0[2] * u0[2]);
        double[] u = {u0[0] / l, u0[1] / l, u0[2] / l};
        return new double[][]{u, cross(n, u)};
    }

    private static double signedArea(List<double[]> poly) {
        double s = 0;
        for (int i = 0; i < poly.size(); i++) {
            double[] a = poly.get(i);
            double[] b = poly.get((i + 1) % poly.size());
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    private static List<double[]> ccw(List<double[]> poly) {
        // clip expects a CCW clipper, so a negative signed area reverses the vertex order.
        if (signedArea(poly) >= 0) return poly;
        List<double[]> r = new ArrayList<>(poly);
        Collections.reverse(r);
        return r;
    }

    /** Sutherland–Hodgman intersection of {@code subject} with the convex CCW polygon {@code clipper}. */
    private static List<double[]> clip(List<double[]> subject, List<double[]> clipper) {
        List<double[]> out = subject;
        for (int i = 0; i < clipper.size() && !out.isEmpty(); i++) {
            double[] a = clipper.get(i);
            double[] b = clipper.get((i + 1) % clipper.size());
            List<double[]> input = out;
            out = new ArrayList<>();
            // Starting prev at the last vertex covers the closing edge.
            double[] prev = input.get(input.size() - 1);
            for (double[] e : input) {
                if (inside(a, b, e)) {
                    if (!inside(a, b, prev)) out.add(intersect(a, b, prev, e));
                    out.add(e);
                } else if (inside(a, b, prev)) {
                    out.add(intersect(a, b, prev, e));
                }
                prev = e;
            }
        }
        return out;
    }

    private static boolean inside(double[] a, double[] b, double[] p) {
        // The 1e-9 tolerance counts points on the edge as inside, so shared borders survive
        // clipping.
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]) >= -1e-9;
    }

    private static double[] intersect(double[] a, double[] b, double[] p, double[] q) {
        double dx1 = q[0] - p[0], dy1 = q[1] - p[1];
        double dx2 = b[0] - a[0], dy2 = b[1] - a[1];
        double den = dx1 * dy2 - dy1 * dx2;
        // For a near-parallel edge, p is returned rather than dividing by almost zero.
        if (Math.abs(den) < 1e-12) return p;
        double s = ((a[0] - p[0]) * dy2 - (a[1] - p[1]) * dx2) / den;
        return new double[]{p[0] + s * dx1, p[1] + s * dy1};
    }

    private static List<double[]> project(double[][] poly, double[] u, double[] v) {
        List<double[]> out = new ArrayList<>();
        for (double[] p : poly) out.add(new double[]{dot(p, u), dot(p, v)});
        return out;
    }

    /**
     * Same-orientation faces with matching plane offsets within {@link #EPS_PLANE} are candidates; returns the
     * pairs whose projected overlap reaches {@link #MIN_AREA}.
     */
    private static List<Face[]> coplanarPairs(List<Part> parts) {
        Map<String, List<Face>> buckets = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            for (Face f : facesOf(i, parts.get(i))) {
                // Key: rounded normal plus the plane offset band.
                String key = Armor3dShaderEncoder.toFixed(f.n()[0], 3) + ","
                        + Armor3dShaderEncoder.toFixed(f.n()[1], 3) + ","
                        + Armor3dShaderEncoder.toFixed(f.n()[2], 3) + "|"
                        + Math.round(f.off() / EPS_PLANE);
                buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
            }
        }
        List<Face[]> pairs = new ArrayList<>();
        for (Map.Entry<String, List<Face>> bucket : buckets.entrySet()) {
            String key = bucket.getKey();
            int bar = key.lastIndexOf('|');
            String normalKey = key.substring(0, bar);
            long band = Long.parseLong(key.substring(bar + 1));
            List<Face> group = bucket.getValue();
            // Candidates from this band and the next one up.
            List<Face> cand = new ArrayList<>(group);
            // Close offsets can round into neighbouring bands, for example 2.004 to 200 and 2.006
            // to 201, so the next band up is also searched.
            cand.addAll(buckets.getOrDefault(normalKey + "|" + (band + 1), List.of()));
            for (int a = 0; a < group.size(); a++) {
                // a stays within this band while b also reaches the next band, so each pair is
                // tested once, from its lower band only.
                for (int b = a + 1; b < cand.size(); b++) {
                    Face fa = cand.get(a);
                    Face fb = cand.get(b);
                    // Two faces of the same part never pair.
                    if (fa.idx() == fb.idx()) continue;
                    // Banding alone lets offsets up to 0.02 apart meet, so the real gap is checked
                    // against EPS_PLANE.
                    if (Math.abs(fa.off() - fb.off()) > EPS_PLANE) continue;
                    double[][] uv = basis(fa.n());
                    // Both quads use fa's basis, since sharing a bucket means sharing a rounded
                    // normal.
                    List<double[]> pa = ccw(project(fa.poly(), uv[0], uv[1]));
                    List<double[]> pb = ccw(project(fb.poly(), uv[0], uv[1]));
                    List<double[]> ov = clip(pa, pb);
                    // Fewer than three vertices, or area under MIN_AREA, means the faces only
                    // touch along a border.
                    if (ov.size() < 3 || Math.abs(signedArea(ov)) < MIN_AREA) continue;
                    pairs.add(new Face[]{fa, fb});
                }
            }
        }
        return pairs;
    }
}
