// Stand-in for Bukkit's RayTraceResult (the real API is not served here): only the members RPEngine calls.
package org.bukkit.util;

/** Stand-in for Bukkit's RayTraceResult. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final org.bukkit.entity.Entity hitEntity;

    public RayTraceResult(Vector hitPosition) { this(hitPosition, null); }

    public RayTraceResult(Vector hitPosition, org.bukkit.entity.Entity hitEntity) {
        this.hitPosition = hitPosition;
        this.hitEntity = hitEntity;
    }

    public org.bukkit.entity.Entity getHitEntity() { return hitEntity; }

    public Vector getHitPosition() { return hitPosition.clone(); }
}
