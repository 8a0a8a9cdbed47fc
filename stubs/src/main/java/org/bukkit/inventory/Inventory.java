package org.bukkit.inventory;

import java.util.HashMap;

/** Stand-in for Bukkit's Inventory and PlayerInventory: slots, a title and a holder. */
public class Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    public final String title;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; items = new ItemStack[size]; this.title = title; }
    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack[] getStorageContents() { return items.clone(); }
    /**
     * A shorter array throws here and a longer one is cut to size, where Bukkit clears the slots a
     * shorter array leaves and rejects a longer one.
     */
    public void setStorageContents(ItemStack[] contents) { System.arraycopy(contents, 0, items, 0, items.length); }
    /** Fills similar stacks, then empty slots; gives back what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            int amount = add[a].getAmount(), max = add[a].getType().getMaxStackSize();
            for (int i = 0; i < items.length && amount > 0; i++) if (items[i] != null && items[i].isSimilar(add[a]) && items[i].getAmount() < max) {
                int moved = Math.min(amount, max - items[i].getAmount()); items[i].setAmount(items[i].getAmount() + moved); amount -= moved;
            }
            for (int i = 0; i < items.length && amount > 0; i++) if (items[i] == null) {
                items[i] = add[a].clone(); items[i].setAmount(Math.min(amount, max)); amount -= items[i].getAmount();
            }
            if (amount > 0) { ItemStack rest = add[a].clone(); rest.setAmount(amount); left.put(a, rest); }
        }
        return left;
    }
}
