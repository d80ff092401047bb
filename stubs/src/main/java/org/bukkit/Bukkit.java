// Stand-in for the Paper API: static access to the one running stand-in server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public final class Bukkit {
  private static Server server;

  public static void setServer(Server server) { Bukkit.server = server; }

  public static Server getPluginManager() { return server; }

  public static Server getScheduler() { return server; }

  public static List<World> getWorlds() { return server.getWorlds(); }

  public static List<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
