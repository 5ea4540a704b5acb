/*
 * Bukkit event that carries one packet. Like IncomingPacketEvent, it keeps one static handler list
 * for every instance and exposes it through both methods.
 */
package ru.velrira.mcoreconnector.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import ru.velrira.mcoreconnector.network.protocol.Packet;

public class OutgoingPacketEvent extends Event
{

    private static final HandlerList handlers = new HandlerList();

    private Packet packet;

    public OutgoingPacketEvent(Packet packet)
    {
        this.packet = packet;
    }

    public static HandlerList getHandlerList()
    {
        return handlers;
    }

    public Packet getPacket()
    {
        return packet;
    }

    @Override
    public HandlerList getHandlers()
    {
        return handlers;
    }

}
