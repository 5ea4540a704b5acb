package ru.velrira.mcoreconnector.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Bukkit event called once the core has accepted this server and it has announced itself.
 */
public class CoreConnectedEvent extends Event
{

    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList()
    {
        return handlers;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }
}
