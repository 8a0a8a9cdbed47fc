package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's InventoryClickEvent: raw slots count through the top inventory, then the player's. */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    public InventoryClickEvent(Player player, int rawSlot) { super(player); this.rawSlot = rawSlot; }
    public HumanEntity getWhoClicked() { return player; }
    public int getRawSlot() { return rawSlot; }
    public Inventory getClickedInventory() { return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory(); }
}
