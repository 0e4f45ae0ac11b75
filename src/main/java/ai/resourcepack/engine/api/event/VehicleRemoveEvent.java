/*
 * Bukkit event that carries the vehicle being removed; every instance shares one static handler
 * list, returned by both getHandlers and getHandlerList.
 */
package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.Vehicle;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a vehicle is removed. */
public final class VehicleRemoveEvent extends Event {

  private static final HandlerList HANDLERS = new HandlerList();

  private final Vehicle vehicle;

  public VehicleRemoveEvent(Vehicle vehicle) {
    this.vehicle = vehicle;
  }

  public Vehicle vehicle() {
    return vehicle;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  /**
   * Bukkit looks up this static method when listeners register for this event type.
   */
  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
