package ai.resourcepack.engine.libs.dialogruntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;

/**
 * Rows of item stacks as bytes, for persistent data: the number of slots, then each slot's stack in
 * the server's own item format, an empty slot as no bytes.
 */
public final class ItemBytes {

    private ItemBytes() {
    }

    /** The stacks as bytes. */
    public static byte[] write(final ItemStack[] items) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (final ItemStack item : items) {
                final byte[] one = empty(item) ? new byte[0] : item.serializeAsBytes();
                out.writeInt(one.length);
                out.write(one);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The stacks written by {@link #write}, an empty slot as null.
     *
     * @throws IOException when the bytes are not such stacks
     */
    public static ItemStack[] read(final byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            final ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                final byte[] one = new byte[in.readInt()];
                in.readFully(one);
                items[i] = one.length == 0 ? null : ItemStack.deserializeBytes(one);
            }
            return items;
        } catch (IOException | RuntimeException e) {
            throw new IOException("unreadable (" + e + ")", e);
        }
    }

    /** Whether any slot holds something. */
    public static boolean anything(final ItemStack[] items) {
        for (final ItemStack item : items) {
            if (!empty(item)) return true;
        }
        return false;
    }

    private static boolean empty(final ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
