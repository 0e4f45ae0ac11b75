package ai.resourcepack.engine.core.vehicle;

import ai.resourcepack.engine.api.ModelShape;

/**
 * What the vehicle simulator knows about the models it might shoot at or drive
 * over: how big each one is, and what it is made of.
 *
 * <p>Kept as an interface so the simulator does not reach into the plugin.</p>
 */
public interface PlacedModels {

    /** Whether a vehicle meets a wall at the named model. */
    boolean stops(String name);

    /** The geometry a thrown ray meets. */
    ModelShape shapeOf(String name);

    /** The scale a thrown ray is cast at, so it meets what is drawn. */
    double scaleOf(String name);
}
