package com.example.dunegui;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for dunegui's NativeMenus: a Java player gets the inventory, and the plugin's click handlers do
 * the rest; a Bedrock player (name starting with '.') gets a form, a button per action slot.
 */
public final class NativeMenus {
    private NativeMenus() {}

    public static void inventory(Plugin plugin, Player player, String title, Inventory inventory, Map<Integer, Runnable> actions, BooleanSupplier stillAllowed) {
        if (!player.getName().startsWith(".")) { player.openInventory(inventory); return; }
        player.closeInventory();
        Bukkit.print("[" + player.getName() + "] form " + title);
        Map<Integer, Runnable> form = new TreeMap<>();
        new TreeMap<>(actions).forEach((slot, action) -> {
            ItemStack item = inventory.getItem(slot);
            Bukkit.print("  button " + slot + ": " + (item == null ? "" : item.getItemMeta().getDisplayName()));
            form.put(slot, () -> { if (stillAllowed.getAsBoolean()) action.run(); });
        });
        player.form = form;
    }
}
