// Stand-in for the Paper API: a player tries to enter a bed.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerBedEnterEvent extends Event {
  private final Player player;
  private final EnterAction enterAction;
  private Result useBed = Result.DEFAULT;

  public PlayerBedEnterEvent(Player player, String problem) {
    this.player = player;
    this.enterAction = new EnterAction(problem);
  }

  public Player getPlayer() { return player; }

  public EnterAction enterAction() { return enterAction; }

  public BedEnterResult getBedEnterResult() {
    return enterAction.problem() == null ? BedEnterResult.OK : BedEnterResult.valueOf(enterAction.problem());
  }

  public Result useBed() { return useBed; }

  public void setUseBed(Result useBed) { this.useBed = useBed; }

  /** Why the game would refuse the bed, or null. */
  public record EnterAction(String problem) {
  }

  public enum BedEnterResult { OK, NOT_POSSIBLE_NOW, NOT_SAFE }
}
