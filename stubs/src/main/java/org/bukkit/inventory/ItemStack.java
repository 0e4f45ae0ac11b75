// Stand-in for Bukkit's ItemStack (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for Bukkit's ItemStack: a material, an amount and a copy-on-read meta. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Always 64 in this stub, whatever the material; Bukkit gives the material's own limit, such
     * as 1 for tools or 16 for snowballs.
     */
    public int getMaxStackSize() { return 64; }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        if (type == null || type == Material.AIR) return null;
        return standin.ItemMetaBehaviour.copy(meta);
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : standin.ItemMetaBehaviour.copy(meta);
        // Always reports success here; Bukkit returns false when the meta cannot be applied to the
        // item's material.
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(standin.ItemMetaBehaviour.key(meta), standin.ItemMetaBehaviour.key(other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : standin.ItemMetaBehaviour.copy(meta);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Paper's item bytes. The stand-in has no item format: it keeps a copy of each stack and writes its number. */
    private static final java.util.List<ItemStack> SERIALIZED = new java.util.ArrayList<>();

    public byte[] serializeAsBytes() {
        synchronized (SERIALIZED) {
            SERIALIZED.add(clone());
            return java.nio.ByteBuffer.allocate(4).putInt(SERIALIZED.size() - 1).array();
        }
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        synchronized (SERIALIZED) {
            return SERIALIZED.get(java.nio.ByteBuffer.wrap(bytes).getInt()).clone();
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack other && other.amount == amount && isSimilar(other); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, standin.ItemMetaBehaviour.key(meta)); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
