package org.bukkit.event.inventory;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's InventoryDragEvent. */
public class InventoryDragEvent extends InventoryEvent {
    /**
     * Built from the player alone, unlike Bukkit's event, which takes the view, both cursors and
     * the dragged slots.
     */
    public InventoryDragEvent(Player player) { super(player); }
}
