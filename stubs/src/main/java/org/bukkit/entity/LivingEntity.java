package org.bukkit.entity;

/** Stand-in for Bukkit's LivingEntity: an entity whose AI can be turned off. */
public class LivingEntity extends Entity {
    private boolean ai = true;
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
}
