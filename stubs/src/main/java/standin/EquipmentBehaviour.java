/* Stand-in for the server's entity equipment: what each slot holds, handed out and taken in as copies. */
package standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EquipmentBehaviour extends Behaviour {
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    /** What the slot holds; air when it is empty. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack held = slots.get(slot);
        return held == null ? new ItemStack(Material.AIR) : held.clone();
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) slots.remove(slot);
        else slots.put(slot, item.clone());
    }

    @Override
    public String describe() { return "equipment" + slots; }
}
