/*
 * Stand-in for the server's inventories: numbered slots holding items; a crafting inventory's slot 0 is its result, a
 * player's slot 0 the main hand and 40 the off hand; a screen's inventory has its holder, title and viewers.
 */
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;

public class InventoryBehaviour extends Behaviour {
    private final ItemStack[] slots;
    private org.bukkit.inventory.InventoryHolder holder;
    private String title;
    private final java.util.List<org.bukkit.entity.HumanEntity> viewers = new java.util.ArrayList<>();

    public InventoryBehaviour(ItemStack... slots) { this.slots = slots.clone(); }

    /** A screen's inventory, as Bukkit.createInventory makes one. */
    public static org.bukkit.inventory.Inventory make(org.bukkit.inventory.InventoryHolder holder, org.bukkit.event.inventory.InventoryType type, String title) {
        InventoryBehaviour behaviour = new InventoryBehaviour(new ItemStack[type.getDefaultSize()]);
        behaviour.holder = holder;
        behaviour.title = title;
        return Things.make(behaviour, org.bukkit.inventory.Inventory.class);
    }

    public String title() { return title; }

    public void setItem(int index, ItemStack item) { slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() { Arrays.fill(slots, null); }

    public int getSize() { return slots.length; }

    public int getMaxStackSize() { return 64; }

    public org.bukkit.inventory.InventoryHolder getHolder() { return holder; }

    /** The players looking at it, as a live list. */
    public java.util.List<org.bukkit.entity.HumanEntity> getViewers() { return viewers; }

    /** Onto stacks of the same item first, then into empty slots (a player's first 36); what did not fit is given back. */
    public java.util.HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        java.util.HashMap<Integer, ItemStack> left = new java.util.HashMap<>();
        int room = slots.length == 41 ? 36 : slots.length;
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int slot = 0; slot < room && rest.getAmount() > 0; slot++) {
                if (slots[slot] != null && slots[slot].isSimilar(rest)) {
                    int moved = Math.min(rest.getAmount(), rest.getMaxStackSize() - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + Math.max(0, moved));
                    rest.setAmount(rest.getAmount() - Math.max(0, moved));
                }
            }
            for (int slot = 0; slot < room && rest.getAmount() > 0; slot++) {
                if (slots[slot] == null || slots[slot].getAmount() <= 0) {
                    slots[slot] = rest.clone();
                    rest.setAmount(0);
                }
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    public ItemStack getItemInMainHand() { return slots[0] == null || slots[0].getAmount() <= 0 ? new ItemStack(Material.AIR) : slots[0]; }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }

    public ItemStack getItemInOffHand() { return slots[40] == null ? new ItemStack(Material.AIR) : slots[40]; }

    /**
     * A player lays items in a crafting grid that matches the vanilla recipe for {@code made}: the grid shows that
     * result, PrepareItemCraftEvent lets the plug-ins change it, and the player is shown what the grid ends with.
     */
    public static ItemStack craft(Player player, Material made, ItemStack... grid) {
        ItemStack[] slots = new ItemStack[10];
        slots[0] = new ItemStack(made);
        System.arraycopy(grid, 0, slots, 1, Math.min(9, grid.length));
        CraftingInventory inventory = Things.make(new InventoryBehaviour(slots), CraftingInventory.class);
        StandinServer.get().getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, new ShapelessRecipe(made.getKey()), false));
        ItemStack result = inventory.getResult();
        ((PlayerBehaviour) Things.behaviour(player)).shown("crafting grid result: " + (result == null ? "nothing" : result));
        return result;
    }

    public ItemStack getItem(int index) { return index >= 0 && index < slots.length ? slots[index] : null; }

    public ItemStack[] getContents() { return slots.clone(); }

    public ItemStack getResult() { return slots[0]; }

    public void setResult(ItemStack result) { slots[0] = result; }

    public ItemStack[] getMatrix() { return Arrays.copyOfRange(slots, 1, slots.length); }
}
