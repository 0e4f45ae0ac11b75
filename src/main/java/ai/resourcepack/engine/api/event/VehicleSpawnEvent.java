package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.VehicleInfo;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a vehicle is about to spawn; cancelling it stops the spawn. */
public final class VehicleSpawnEvent extends Event implements Cancellable {

  private static final HandlerList HANDLERS = new HandlerList();

  private final ContentId id;
  private final VehicleInfo info;
  private final Location location;
  /**
   * Starts false. Any listener may set or clear it, and the value left after the last listener
   * runs decides the spawn.
   */
  private boolean cancelled;

  public VehicleSpawnEvent(ContentId id, VehicleInfo info, Location location) {
    this.id = id;
    this.info = info;
    this.location = location;
  }

  public ContentId id() {
    return id;
  }

  public VehicleInfo info() {
    return info;
  }

  /** A defensive copy: mutating it has no effect on the spawn point it describes. */
  public Location location() {
    return location.clone();
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void setCancelled(boolean cancel) {
    this.cancelled = cancel;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  /**
   * Bukkit looks up listeners through this static method, so it must return the same list that
   * getHandlers returns.
   */
  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
