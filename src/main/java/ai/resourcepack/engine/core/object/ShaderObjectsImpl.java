/*
 * Answers the public ShaderObjects API by delegating to an ObjectRuntime. Catalogue queries go to
 * the runtime's catalogue, while placement and lookups go to the runtime itself, with its Driven
 * results widened to ShaderObject.
 */
package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ShaderObject;
import ai.resourcepack.engine.api.ShaderObjectInfo;
import ai.resourcepack.engine.api.ShaderObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** The shipped ShaderObjects implementation. */
public final class ShaderObjectsImpl implements ShaderObjects {

    private final ObjectRuntime runtime;

    public ShaderObjectsImpl(ObjectRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public boolean supported() {
        return runtime.supported();
    }

    @Override
    public List<ContentId> ids() {
        // Ids are copied from the catalogue's keys and sorted in ContentId's natural order, so
        // callers get a fresh sorted list.
        List<ContentId> ids = new ArrayList<>(runtime.catalogue().all().keySet());
        ids.sort(null);
        return ids;
    }

    @Override
    public Optional<ShaderObjectInfo> info(ContentId id) {
        return runtime.catalogue().info(id);
    }

    @Override
    public Optional<ShaderObject> spawn(Location where, ContentId id) {
        // A size of 0 tells the runtime to use the catalogue's default size.
        return spawn(where, id, 0);
    }

    @Override
    public Optional<ShaderObject> spawn(Location where, ContentId id, double size) {
        // An unknown id and a failed spawn both give empty; map(d -> d) only widens the type.
        return runtime.catalogue().info(id)
                .flatMap(info -> runtime.spawn(where, info, size))
                .map(d -> d);
    }

    @Override
    public Optional<ShaderObject> at(Entity entity) {
        return runtime.at(entity).map(d -> d);
    }

    @Override
    public List<ShaderObject> near(Location near, double radius) {
        // Copying into a new list turns the runtime's List of Driven into a List of ShaderObject.
        return new ArrayList<>(runtime.near(near, radius));
    }

    @Override
    public List<ShaderObject> loaded() {
        return new ArrayList<>(runtime.loaded());
    }
}
