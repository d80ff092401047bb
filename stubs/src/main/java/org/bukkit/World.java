// Stand-in for a Paper world: its clock, weather, game rules and players, and the game's time skips.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.world.ClockTimeSkipEvent.SkipReason;
import org.bukkit.event.world.TimeSkipEvent;

public class World {
  private final String name;
  private final UUID uid = UUID.randomUUID();
  private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
  private final List<Player> players = new ArrayList<>();
  private long fullTime;
  private boolean storm;
  private boolean thundering;

  public World(String name) { this.name = name; }

  public String getName() { return name; }

  public UUID getUID() { return uid; }

  public long getFullTime() { return fullTime; }

  /**
   * Changes the clock without an event, whereas Bukkit's setFullTime fires a cancellable
   * TimeSkipEvent with reason CUSTOM.
   */
  public void setFullTime(long fullTime) { this.fullTime = fullTime; }

  public long getTime() { return Math.floorMod(fullTime, 24_000L); }

  public boolean isDayTime() { return getTime() < 12_000L && !thundering; }

  public boolean hasStorm() { return storm; }

  public void setStorm(boolean storm) { this.storm = storm; }

  public boolean isThundering() { return thundering; }

  public void setThundering(boolean thundering) { this.thundering = thundering; }

  public <T> void setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); }

  @SuppressWarnings("unchecked")
  public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.get(rule); }

  public List<Player> getPlayers() { return players; }

  public void setTimeByCommand(long newFullTime) { skipTo(newFullTime, SkipReason.COMMAND); }

  /** As when enough players sleep. */
  public void skipNight() {
    skipTo((Math.floorDiv(fullTime, 24_000L) + 1) * 24_000L, SkipReason.NIGHT_SKIP);
    List.copyOf(players).stream().filter(Player::isSleeping).forEach(Player::leaveBed);
  }

  private void skipTo(long newFullTime, SkipReason reason) {
    if (!Bukkit.getPluginManager().callEvent(new TimeSkipEvent(this, reason, newFullTime - fullTime)).isCancelled()) {
      fullTime = newFullTime;
    }
  }
}
