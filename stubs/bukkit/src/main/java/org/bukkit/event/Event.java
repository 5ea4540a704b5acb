package org.bukkit.event;

/**
 * Stand-in for the Bukkit server: the base of every event.
 */
public abstract class Event {
    public abstract HandlerList getHandlers();
}
