/*
 * Stand-in for what a player's hands do in the world, for the console's lines:
 *   hold <name> <item> [<amount>]      puts the item ($, or a material) in the main hand
 *   place <name> <x> <y> <z>           right-clicks the top of that block with what is in hand
 *   use <name> <x> <y> <z>             right-clicks the hitbox (Interaction) standing in that block
 *   break <name> <x> <y> <z>           hits the hitbox standing in that block, else breaks the block
 *   slot <name> <n> [<item> [<amount>]]  puts the item (- for none) in slot n of the open screen, or prints the slot
 *   click <name> <n>                   clicks slot n of the open screen, taking what is there
 */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Hands {
    private Hands() {}

    /** Runs one of the lines above for the player; {@code words[0]} is the line's first word. */
    static void run(StandinServer server, ApiCaller caller, Player player, String[] words) {
        switch (words[0]) {
            case "hold" -> player.getInventory().setItemInMainHand(item(caller, words[2], words.length > 3 ? words[3] : "1"));
            case "place" -> place(server, player, block(player, words));
            case "use" -> {
                Interaction hitbox = hitbox(player, block(player, words));
                if (hitbox == null) server.print("console", "No hitbox stands there for " + player.getName() + " to use.");
                else server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, hitbox, EquipmentSlot.HAND));
            }
            case "break" -> {
                Block block = block(player, words);
                Interaction hitbox = hitbox(player, block);
                if (hitbox != null) {
                    server.getPluginManager().callEvent(new EntityDamageByEntityEvent(player, hitbox, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));
                } else if (!block.isEmpty()) {
                    BlockBreakEvent event = new BlockBreakEvent(block, player);
                    server.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) block.setType(Material.AIR);
                }
            }
            case "slot" -> {
                Inventory screen = player.getOpenInventory().getTopInventory();
                int slot = Integer.parseInt(words[2]);
                if (words.length > 3) screen.setItem(slot, item(caller, words[3], words.length > 4 ? words[4] : "1"));
                else server.print("console", player.getName() + "'s screen, slot " + slot + ": " + screen.getItem(slot));
            }
            case "click" -> {
                Inventory screen = player.getOpenInventory().getTopInventory();
                int slot = Integer.parseInt(words[2]);
                ItemStack current = screen.getItem(slot);
                InventoryClickEvent event = new InventoryClickEvent(screen, InventoryType.SlotType.RESULT, current, slot, player);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled() || current == null) return;
                screen.setItem(slot, null);
                player.getInventory().addItem(current);
                server.print("console", player.getName() + " took " + current);
            }
            default -> { }
        }
    }

    /** Right-clicks the top of the block; a block in hand is then put on it, unless a plug-in cancelled either. */
    private static void place(StandinServer server, Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent use = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, block, BlockFace.UP);
        server.getPluginManager().callEvent(use);
        Block above = block.getRelative(BlockFace.UP);
        if (use.isCancelled() || !hand.getType().isBlock() || hand.getType().isAir() || !above.isEmpty()) return;
        BlockPlaceEvent put = new BlockPlaceEvent(above, above.getState(), block, hand, player, true, EquipmentSlot.HAND);
        above.setType(hand.getType());
        server.getPluginManager().callEvent(put);
        if (put.isCancelled() || !put.canBuild()) above.setType(Material.AIR);
        else hand.setAmount(hand.getAmount() - 1);
    }

    private static Block block(Player player, String[] words) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    /** The interaction standing in the block, or null. */
    private static Interaction hitbox(Player player, Block block) {
        for (Entity entity : player.getWorld().getEntities()) {
            Location at = entity.getLocation();
            if (entity instanceof Interaction hitbox && at.getBlock().equals(block)) return hitbox;
        }
        return null;
    }

    private static ItemStack item(ApiCaller caller, String word, String amount) {
        ItemStack item = word.equals("-") ? null : caller.item(word);
        if (item == null) return null;
        item = item.clone();
        item.setAmount(Integer.parseInt(amount));
        return item;
    }
}
