package org.bukkit.entity;

/** Stand-in for Bukkit's Villager: a living entity with a profession. A sibling of WanderingTrader. */
public class Villager extends LivingEntity {
    public enum Profession { NONE, CLERIC }
    private Profession profession = Profession.NONE;
    public void setProfession(Profession profession) { this.profession = profession; }
}
