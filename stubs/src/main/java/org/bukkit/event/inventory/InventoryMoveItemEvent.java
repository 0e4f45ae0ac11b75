// Stand-in for Bukkit's InventoryMoveItemEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryMoveItemEvent: a hopper moves an item from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory source;
    private final Inventory destination;
    private ItemStack item;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() { return source; }

    public Inventory getDestination() { return destination; }

    public ItemStack getItem() { return item.clone(); }

    public void setItem(ItemStack item) { this.item = item.clone(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
