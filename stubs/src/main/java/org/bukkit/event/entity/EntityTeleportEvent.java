package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's EntityTeleportEvent. */
public class EntityTeleportEvent extends Event {
    private final Entity entity;
    /**
     * Carries only the entity. Bukkit's event also gives the from and to locations.
     */
    public EntityTeleportEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
