package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Stand-in for Bukkit's ItemStack: no meta until one is set; getItemMeta gives a copy. */
public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.copy(); }
    public void setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.copy(); }
    /**
     * A null argument throws here, where Bukkit's isSimilar gives false. Amounts are not compared
     * in either.
     */
    public boolean isSimilar(ItemStack other) { return type == other.type && Objects.equals(meta, other.meta); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.setItemMeta(meta); return copy; }
    @Override public String toString() { return type + " x" + amount + (meta == null ? "" : " " + meta); }
}
