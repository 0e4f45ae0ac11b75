package ai.resourcepack.engine.core.emote;

import org.joml.Matrix4f;

/** Shoulder-pivot geometry for the held-item socket. Rig px are bottom-origin: the
 *  movable arm's shoulder pivot is (x=4, y=22). Converts rig px to block units. */
final class HeldItem {
    static final String MAIN_HAND_ATTACH = "rightarm";
    static final String OFF_HAND_ATTACH = "leftarm";

    private HeldItem() {
    }

    // Rig (bottom-origin px) → block units about model origin.
    private static float[] rigPxToBlocks(float x, float y, float z) {
        // Model origin sits 16px above the rig's bottom, so y shifts by 16 before scaling; socket
        // y=14 gives (14-16)/16 = -0.125 blocks.
        return new float[]{x / 16f, (y - 16f) / 16f, z / 16f};
    }

    /** Width (px) of the given arm: slim (Alex) 3px, default (Steve) 4px. */
    private static float armWidthPx(boolean slim) {
        return slim ? ARM_WIDTH_SLIM_PX : ARM_WIDTH_WIDE_PX;
    }

    // === Held-item socket (the common point where every held-item mesh is anchored) ===
    //
    // Anchor point, in rig pixels (bottom-origin):
    //   - X: the shoulder pivot (rigX=4) plus half the arm width (2px Steve / 1.5px Alex)
    //     along the held side. Off hand → leftarm (negative X); main hand → rightarm.
    //   - Y: rigY = 14.
    //   - Z: 2px toward negative rigZ.
    private static final float SHOULDER_Y_PX = 22f;
    // Hand placement distances, in px.
    private static final float HAND_DOWN_PX = 10f;
    private static final float HAND_LIFT_PX = 2f;
    private static final float HAND_FORWARD_PX = 2f;
    private static final float SHOULDER_X_PX = 4f;
    private static final float ARM_WIDTH_WIDE_PX = 4f;
    private static final float ARM_WIDTH_SLIM_PX = 3f;

    /**
     * Pitch starts at 90 degrees, so orient tilts the item even before any turn call.
     */
    private static volatile float pitchDeg = 90f;
    private static volatile float yawDeg = 0f;
    private static volatile float rollDeg = 0f;

    /** Sets the held item's rotation in degrees; {@link #orient} applies it as
     *  pitch about X, then yaw about Y, then roll about Z. */
    static void turn(float pitch, float yaw, float roll) {
        pitchDeg = pitch;
        yawDeg = yaw;
        rollDeg = roll;
    }

    static void orient(Matrix4f m) {
        // Pitch is always applied; zero yaw/roll are skipped.
        m.rotateX((float) Math.toRadians(pitchDeg));
        if (yawDeg != 0f) m.rotateY((float) Math.toRadians(yawDeg));
        if (rollDeg != 0f) m.rotateZ((float) Math.toRadians(rollDeg));
    }

    /** Returns the held-item socket point for the given hand and arm model, in block units. */
    static float[] socketPoint(boolean offHand, boolean slim) {
        float side = offHand ? -1f : 1f;
        // Steve: 4 + 4/2 = 6px = 0.375 blocks; Alex: 4 + 3/2 = 5.5px = 0.34375 blocks. The sign
        // puts the off hand on negative X.
        float x = side * (SHOULDER_X_PX + armWidthPx(slim) / 2f);
        float y = 14;
        float z = -HAND_FORWARD_PX;
        return rigPxToBlocks(x, y, z);
    }

    /** Translates a mesh to the held-item socket given by {@link #socketPoint}. */
    static void applyTo(Matrix4f m, boolean offHand, boolean slim) {
        float[] p = socketPoint(offHand, slim);
        // Offset is in m's current frame, so later transforms on m act about the socket.
        m.translate(p[0], p[1], p[2]);
    }
}
