/* Stand-in for the server's inventories: numbered slots holding items; a crafting inventory's slot 0 is its result. */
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

    public InventoryBehaviour(ItemStack... slots) { this.slots = slots.clone(); }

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
