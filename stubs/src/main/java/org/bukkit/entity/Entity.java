package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for Bukkit's Entity: id, position, persistent data and the flags DuneNPC sets. Valid while in its world and in a loaded chunk. */
public class Entity {
    protected UUID id = UUID.randomUUID();
    private Location location;
    public boolean valid;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String customName;
    private boolean nameVisible, invulnerable, silent, persistent;

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always moves and returns nothing, where Bukkit's teleport returns a boolean for success.
     */
    public void teleport(Location to) { location = to.clone(); }
    public boolean isValid() { return valid && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public void setInvulnerable(boolean flag) { invulnerable = flag; }
    public void setSilent(boolean flag) { silent = flag; }
    public void setPersistent(boolean flag) { persistent = flag; }
}
