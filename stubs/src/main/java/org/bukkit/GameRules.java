// Stand-in for the Paper API: the one game rule the plugin sets.
package org.bukkit;

public final class GameRules {
  public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("playersSleepingPercentage");
}
