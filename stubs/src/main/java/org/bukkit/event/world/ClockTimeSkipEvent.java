// Stand-in for the Paper API: a world's clock jumps, for a reason.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class ClockTimeSkipEvent extends Event {
  private final World world;
  private final SkipReason skipReason;
  private final long skipAmount;

  public ClockTimeSkipEvent(World world, SkipReason skipReason, long skipAmount) {
    this.world = world;
    this.skipReason = skipReason;
    this.skipAmount = skipAmount;
  }

  public World getWorld() { return world; }

  public SkipReason getSkipReason() { return skipReason; }

  public long getSkipAmount() { return skipAmount; }

  /**
   * Has no CUSTOM value, unlike Bukkit's TimeSkipEvent.SkipReason.
   */
  public enum SkipReason { COMMAND, NIGHT_SKIP }
}
