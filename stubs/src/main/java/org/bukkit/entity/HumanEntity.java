package org.bukkit.entity;

/** Stand-in for Bukkit's HumanEntity: what clicks an inventory. */
public abstract class HumanEntity extends LivingEntity {}
