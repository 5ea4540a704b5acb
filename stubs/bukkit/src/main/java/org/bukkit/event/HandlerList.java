package org.bukkit.event;

/**
 * Stand-in for the Bukkit server: the per-event-class object that events must hold. The stand-in's
 * PluginManager keeps the listeners itself, so this holds nothing.
 */
public class HandlerList {
}
