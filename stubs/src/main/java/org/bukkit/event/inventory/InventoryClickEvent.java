// Stand-in for Bukkit's InventoryClickEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent: a click on a slot of an open inventory. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final ItemStack current;
    private final int rawSlot;
    private final org.bukkit.entity.HumanEntity who;
    private boolean cancelled;

    public InventoryClickEvent(Inventory clicked, InventoryType.SlotType slotType, ItemStack current) {
        this(clicked, slotType, current, -1, null);
    }

    /** A click by {@code who} on the slot numbered {@code rawSlot} across the whole screen. */
    public InventoryClickEvent(Inventory clicked, InventoryType.SlotType slotType, ItemStack current, int rawSlot,
                               org.bukkit.entity.HumanEntity who) {
        super(clicked);
        this.slotType = slotType;
        this.current = current;
        this.rawSlot = rawSlot;
        this.who = who;
    }

    public int getRawSlot() { return rawSlot; }

    public org.bukkit.entity.HumanEntity getWhoClicked() { return who; }

    public InventoryType.SlotType getSlotType() { return slotType; }

    public Inventory getClickedInventory() { return getInventory(); }

    public ItemStack getCurrentItem() { return current; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
