package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's CreatureSpawnEvent: fired before a living entity enters its world. */
public class CreatureSpawnEvent extends Event {
    private final LivingEntity entity;
    public CreatureSpawnEvent(LivingEntity entity) { this.entity = entity; }
    public LivingEntity getEntity() { return entity; }
    public Location getLocation() { return entity.getLocation(); }
}
