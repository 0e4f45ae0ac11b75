package ai.resourcepack.engine.core.armor3d;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Makes the item a set's piece is, and reads back which set and piece an item is. A piece is
 * marked in its persistent data as {@code <piece>:<set id>}, such as {@code helmet:demo:knight}.
 */
public final class Armor3dItems {

    /** A marked item: its piece and the id of its set. */
    public record Marked(Armor3dSet.Piece piece, String setId) {
    }

    private final NamespacedKey key;

    public Armor3dItems(Plugin plugin) {
        this.key = new NamespacedKey(plugin, "armor3d");
    }

    /**
     * The piece as an item: leather of its slot, drawn with the piece's item model. Its
     * equippable keeps the slot and draws the shader art, or nothing when there is none, so the
     * leather never shows; a helmet without art is drawn by its model's head transform.
     */
    public ItemStack piece(Armor3dSet set, Armor3dSet.Worn worn) {
        ItemStack stack = new ItemStack(Material.valueOf("LEATHER_" + worn.piece().name()));
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName((set.name() == null ? Armor3dCatalogue.label(set) : set.name())
                + " " + worn.piece().wire());
        ArmourItemModels.name(meta, set.model(worn.item()));
        EquippableComponent equippable = meta.getEquippable();
        equippable.setSlot(worn.piece().slot());
        equippable.setModel(worn.equipment() == null ? null : NamespacedKey.fromString(worn.equipment()));
        meta.setEquippable(equippable);
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, worn.piece().wire() + ":" + set.id());
        stack.setItemMeta(meta);
        return stack;
    }

    /** Which piece of which set the item is; empty for anything this engine did not mark. */
    public Optional<Marked> read(ItemStack stack) {
        ItemMeta meta = stack == null || !stack.hasItemMeta() ? null : stack.getItemMeta();
        String mark = meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        for (Armor3dSet.Piece piece : Armor3dSet.Piece.values()) {
            if (mark != null && mark.startsWith(piece.wire() + ":")) {
                return Optional.of(new Marked(piece, mark.substring(piece.wire().length() + 1)));
            }
        }
        return Optional.empty();
    }
}
