// Stand-in for Bukkit's Transformation (the real API is not served here): only the members RPEngine calls.
package org.bukkit.util;

import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Bukkit's display Transformation. */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    /**
     * Has no null checks: Bukkit rejects a null argument with IllegalArgumentException, while this
     * stub stores it and equals then throws NullPointerException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Vector3f getTranslation() { return translation; }

    public Quaternionf getLeftRotation() { return leftRotation; }

    public Vector3f getScale() { return scale; }

    public Quaternionf getRightRotation() { return rightRotation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && translation.equals(t.translation) && leftRotation.equals(t.leftRotation)
            && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() { return Objects.hash(translation, leftRotation, scale, rightRotation); }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", left=" + leftRotation + ", scale=" + scale + ", right=" + rightRotation + "}";
    }
}
