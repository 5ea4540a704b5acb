/*
 * Empty Bukkit listener, registered by BukkitConnector on enable.
 */
package ru.velrira.mcoreconnector.bukkit;

import org.bukkit.event.Listener;

public class BukkitListener implements Listener
{

}
