package org.bukkit;

/** Stand-in for Bukkit's Particle: the dust DuneNPC shows over smugglers. */
public enum Particle {
    DUST;
    public record DustOptions(Color color, float size) {}
}
