package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for Bukkit's Player, as the console plays it: messages print as [NAME] text, an op has every
 * permission, and the open inventory or Bedrock form is kept for the console's clicks.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer, InventoryHolder {
    private final String name;
    private final boolean op;
    private final Inventory inventory;
    public Inventory open;
    public Map<Integer, Runnable> form;

    public Player(String name, boolean op, Location at) {
        this.name = name; this.op = op; inventory = new Inventory(this, 36, name);
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); teleport(at); valid = true;
    }
    public String getName() { return name; }
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(String message) { Bukkit.print("[" + name + "] " + message); }
    public Inventory getInventory() { return inventory; }
    /**
     * Returns nothing, where Bukkit's openInventory returns the opened InventoryView.
     */
    public void openInventory(Inventory menu) {
        open = menu; form = null;
        Bukkit.print("[" + name + "] opens " + menu.title);
        for (int i = 0; i < menu.getSize(); i++) {
            ItemStack item = menu.getItem(i);
            ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
            if (meta != null && meta.getDisplayName() != null && !ChatColor.stripColor(meta.getDisplayName()).isBlank())
                Bukkit.print("  " + i + " " + meta.getDisplayName() + (meta.getLore() == null || meta.getLore().isEmpty() ? "" : " | " + String.join(" | ", meta.getLore())));
        }
    }
    /**
     * Fires no InventoryCloseEvent, which Bukkit fires when a player's view is closed.
     */
    public void closeInventory() { open = null; form = null; }
}
