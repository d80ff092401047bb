// Stand-in for the LongerDays plugin: only the sleep transition that SimpleSleep calls by reflection.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class LongerDays extends JavaPlugin {
  private final Map<UUID, Long> fullTimesBeforeSleep = new HashMap<>();

  public boolean beginSleepTransition(World world) {
    boolean started = fullTimesBeforeSleep.putIfAbsent(world.getUID(), world.getFullTime()) == null;
    if (started) {
      world.setFullTime(Math.floorDiv(world.getFullTime(), 24_000L) * 24_000L + 13_000L);
    }
    getLogger().info("beginSleepTransition: " + started + ", clock at " + world.getFullTime());
    return started;
  }

  public void cancelSleepTransition(World world) {
    Long fullTime = fullTimesBeforeSleep.remove(world.getUID());
    if (fullTime != null) {
      world.setFullTime(fullTime);
    }
    getLogger().info("cancelSleepTransition: clock at " + world.getFullTime());
  }
}
