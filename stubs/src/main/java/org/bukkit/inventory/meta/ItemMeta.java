/*
 * A plain class that holds only a display name, lore and persistent data, whereas Bukkit's
 * ItemMeta is an interface with many more properties.
 */
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.List;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for Bukkit's ItemMeta: display name, lore and persistent data. */
public class ItemMeta {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public ItemMeta copy() { ItemMeta copy = new ItemMeta(); copy.displayName = displayName; copy.lore = lore; copy.data = data.copy(); return copy; }
    @Override public boolean equals(Object o) { return o instanceof ItemMeta m && Arrays.asList(displayName, lore, data).equals(Arrays.asList(m.displayName, m.lore, m.data)); }
    @Override public int hashCode() { return Arrays.asList(displayName, lore, data).hashCode(); }
    @Override public String toString() { return (displayName == null ? "" : "'" + displayName + "' ") + data; }
}
