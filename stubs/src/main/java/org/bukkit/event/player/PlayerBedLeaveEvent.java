// Stand-in for the Paper API: a player leaves a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerBedLeaveEvent extends Event {
  private final Player player;

  public PlayerBedLeaveEvent(Player player) { this.player = player; }

  public Player getPlayer() { return player; }
}
