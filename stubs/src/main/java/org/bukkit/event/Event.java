package org.bukkit.event;

/** Stand-in for Bukkit's Event, every one cancellable. */
public abstract class Event {
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
