package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's InventoryEvent: a player's open inventory over their own. */
public abstract class InventoryEvent extends Event {
    protected final Player player;
    protected InventoryEvent(Player player) { this.player = player; }
    public View getView() { return new View(); }
    public final class View {
        /**
         * Gives null while no menu is open, where Bukkit's view always has a top inventory.
         */
        public Inventory getTopInventory() { return player.open; }
        public Inventory getBottomInventory() { return player.getInventory(); }
    }
}
