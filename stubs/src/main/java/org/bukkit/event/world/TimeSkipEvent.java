// Stand-in for the Paper API: the time skip event the plugin listens to.
package org.bukkit.event.world;

import org.bukkit.World;

public class TimeSkipEvent extends ClockTimeSkipEvent {
  public TimeSkipEvent(World world, SkipReason skipReason, long skipAmount) {
    super(world, skipReason, skipAmount);
  }
}
