package org.bukkit.entity;

import java.util.UUID;

/** Stand-in for Bukkit's OfflinePlayer: what Vault pays. */
public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
