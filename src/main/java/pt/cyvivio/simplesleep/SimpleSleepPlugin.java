/*
 * Mirrors the configured sleeping percentage into each world's gamerule and lets players sleep
 * during daytime storms. On such a bed entry it jumps the world clock to that day's night start,
 * or hands the jump to a LongerDays plugin through reflection when that plugin accepts, and pins
 * the player's client clock to the pre-jump time. A night-skip TimeSkipEvent completes the
 * transition and releases pinned clients a tick later; leaving a bed cancels it and restores the
 * saved time. The three collections are this shared transition state, keyed by world or player
 * UUID.
 */
package pt.cyvivio.simplesleep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.world.ClockTimeSkipEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleSleepPlugin extends JavaPlugin implements Listener {
  /**
   * Tick offset within the 24_000-tick cycle that the clock is moved to when this plugin starts a
   * transition itself.
   */
  private static final long NIGHT_START = 13_000L;
  private static final long CYCLE_LENGTH = 24_000L;

  /**
   * A world's key is present only while this plugin has moved that world's clock and no skip or
   * cancel has finished the transition.
   */
  private final Map<UUID, Long> fullTimesBeforeSleep = new HashMap<>();
  /**
   * Only players in this set get their client time reset, so client times set elsewhere are left
   * alone.
   */
  private final Set<UUID> playersWithFixedSleepTime = new HashSet<>();
  /**
   * Worlds whose current transition LongerDays accepted; finishing or cancelling them must not use
   * fullTimesBeforeSleep.
   */
  private final Set<UUID> longerDaysSleepTransitions = new HashSet<>();

  @Override
  public void onEnable() {
    saveDefaultConfig();

    // getCommand returns null when plugin.yml does not declare the command, and without it the
    // plugin cannot work, so it disables itself.
    PluginCommand command = getCommand("simplesleep");
    if (command == null) {
      getLogger().severe("The simplesleep command was not found in plugin.yml.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    SimpleSleepCommand executor = new SimpleSleepCommand(this);
    command.setExecutor(executor);
    command.setTabCompleter(executor);
    getServer().getPluginManager().registerEvents(this, this);
    // Covers worlds already loaded; worlds loaded later get the gamerule from onWorldLoad.
    configureSleepingRules();

    getLogger().info("SimpleSleep enabled.");
  }

  @Override
  public void onDisable() {
    // Pending transitions are forgotten without touching world clocks, while every pinned online
    // player gets the server clock back.
    fullTimesBeforeSleep.clear();
    longerDaysSleepTransitions.clear();
    resetAllPlayerTimes();
  }

  @EventHandler
  public void onWorldLoad(WorldLoadEvent event) {
    configureSleepingRule(event.getWorld());
  }

  @EventHandler
  public void onStormBedEnter(PlayerBedEnterEvent event) {
    World world = event.getPlayer().getWorld();
    // Captured before beginSleepTransition moves the clock, so the sleeper's client keeps showing
    // daylight.
    long clientTimeBeforeSleep = world.getTime();
    // Because && binds tighter than ||, the bed is only taken over when there is no problem or the
    // only problem is NOT_POSSIBLE_NOW, the daytime refusal; other refusals are left alone, and an
    // already pending transition in this world also makes beginSleepTransition fail.
    if (!isStormDaytimeSleepEnabled() || !world.hasStorm() || !world.isDayTime()
            || event.enterAction().problem() != null
                    && event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW
            || !beginSleepTransition(world)) {
      return;
    }

    // The false argument fixes an absolute client time instead of one offset from the world clock.
    event.getPlayer().setPlayerTime(clientTimeBeforeSleep, false);
    playersWithFixedSleepTime.add(event.getPlayer().getUniqueId());
    // Overrides the vanilla daytime refusal now that the world clock reads night.
    event.setUseBed(Event.Result.ALLOW);

    // One tick later the bed outcome is known; if the player is not asleep, the clock jump and the
    // pinned client time are rolled back.
    Bukkit.getScheduler().runTaskLater(this, () -> {
      if (!event.getPlayer().isSleeping()) {
        cancelSleepTransition(world);
        resetPlayerTime(event.getPlayer());
      }
    }, 1L);
  }

  @EventHandler
  public void onPlayerBedLeave(PlayerBedLeaveEvent event) {
    // Any player leaving a bed cancels the whole world's pending transition; after a completed
    // skip nothing remains to restore, and unpinned players are untouched.
    cancelSleepTransition(event.getPlayer().getWorld());
    resetPlayerTime(event.getPlayer());
  }

  @EventHandler(ignoreCancelled = true)
  public void onTimeSkip(TimeSkipEvent event) {
    // ignoreCancelled plus this check mean only night skips that actually happen finish a
    // transition.
    if (event.getSkipReason() != ClockTimeSkipEvent.SkipReason.NIGHT_SKIP) {
      return;
    }

    World world = event.getWorld();
    // Dropping the bookkeeping here keeps later bed-leave events from rolling the clock back over
    // the skipped night.
    completeSleepTransition(world, event.getSkipAmount());

    // Deferred one tick so clients are released after the skip has been applied.
    Bukkit.getScheduler().runTask(this, () -> resetPlayerTimes(world));

    if (isWeatherClearingAfterSleepEnabled() && (world.hasStorm() || world.isThundering())) {
      clearWeather(world);
    }
  }

  void reloadSleepSettings() {
    reloadConfig();
    configureSleepingRules();
  }

  int getSleepingPercentage() {
    int configuredPercentage = getConfig().getInt("sleep.players-sleeping-percentage", 0);
    // Out-of-range config values fall back to 0 with a warning, e.g. 150 yields 0.
    if (configuredPercentage < 0 || configuredPercentage > 100) {
      getLogger().warning("sleep.players-sleeping-percentage must be between 0 and 100; using 0.");
      return 0;
    }
    return configuredPercentage;
  }

  void setSleepingPercentage(int percentage) {
    // Clamped before saving, e.g. -5 is stored as 0; the gamerule is then reapplied in every
    // loaded world.
    getConfig().set("sleep.players-sleeping-percentage", Math.max(0, Math.min(100, percentage)));
    saveConfig();
    configureSleepingRules();
  }

  boolean isStormDaytimeSleepEnabled() {
    // Both toggles default to enabled when the key is absent.
    return getConfig().getBoolean("sleep.allow-during-storm-in-day", true);
  }

  void setStormDaytimeSleepEnabled(boolean enabled) {
    getConfig().set("sleep.allow-during-storm-in-day", enabled);
    saveConfig();
  }

  boolean isWeatherClearingAfterSleepEnabled() {
    return getConfig().getBoolean("sleep.clear-weather-after-skip", true);
  }

  void setWeatherClearingAfterSleepEnabled(boolean enabled) {
    getConfig().set("sleep.clear-weather-after-skip", enabled);
    saveConfig();
  }

  private void configureSleepingRules() {
    for (World world : Bukkit.getWorlds()) {
      configureSleepingRule(world);
    }
  }

  private void configureSleepingRule(World world) {
    world.setGameRule(GameRules.PLAYERS_SLEEPING_PERCENTAGE, getSleepingPercentage());
  }

  /**
   * LongerDays gets the first chance; only when it declines does this plugin move the clock, and
   * it refuses while a saved time already exists. Example: fullTime 50_000 gives floorDiv 2, so
   * the clock jumps to 48_000 + 13_000 = 61_000.
   */
  private boolean beginSleepTransition(World world) {
    if (beginLongerDaysSleepTransition(world)) {
      return true;
    }

    if (fullTimesBeforeSleep.containsKey(world.getUID())) {
      return false;
    }

    fullTimesBeforeSleep.put(world.getUID(), world.getFullTime());
    long nightStart = Math.floorDiv(world.getFullTime(), CYCLE_LENGTH) * CYCLE_LENGTH + NIGHT_START;
    world.setFullTime(nightStart);
    return true;
  }

  private void completeSleepTransition(World world, long skippedTicks) {
    // A LongerDays transition needs no cleanup here beyond forgetting the world.
    if (longerDaysSleepTransitions.remove(world.getUID())) {
      return;
    }

    fullTimesBeforeSleep.remove(world.getUID());
  }

  private void cancelSleepTransition(World world) {
    // Cancelling is delegated when LongerDays owns the transition; otherwise the saved full time,
    // if any, is written back.
    if (longerDaysSleepTransitions.remove(world.getUID())) {
      callLongerDays("cancelSleepTransition", new Class<?>[]{World.class}, world);
      return;
    }

    Long fullTimeBeforeSleep = fullTimesBeforeSleep.remove(world.getUID());
    if (fullTimeBeforeSleep != null) {
      world.setFullTime(fullTimeBeforeSleep);
    }
  }

  private boolean beginLongerDaysSleepTransition(World world) {
    Object result = callLongerDays("beginSleepTransition", new Class<?>[]{World.class}, world);
    // Only a Boolean true counts; null from a missing, disabled or failing LongerDays falls back
    // to this plugin's own jump.
    if (result instanceof Boolean started && started) {
      longerDaysSleepTransitions.add(world.getUID());
      return true;
    }
    return false;
  }

  /**
   * Looks the method up by name among LongerDays' public methods; a missing method returns null
   * silently, while access or invocation failures are logged and also return null.
   */
  private Object callLongerDays(String methodName, Class<?>[] parameterTypes, Object... args) {
    Plugin longerDays = Bukkit.getPluginManager().getPlugin("LongerDays");
    if (longerDays == null || !longerDays.isEnabled()) {
      return null;
    }

    try {
      Method method = longerDays.getClass().getMethod(methodName, parameterTypes);
      return method.invoke(longerDays, args);
    } catch (NoSuchMethodException exception) {
      return null;
    } catch (IllegalAccessException | InvocationTargetException exception) {
      getLogger().warning("Could not call LongerDays " + methodName + ": " + exception.getMessage());
      return null;
    }
  }

  private void resetPlayerTimes(World world) {
    for (Player player : world.getPlayers()) {
      resetPlayerTime(player);
    }
  }

  private void resetAllPlayerTimes() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      resetPlayerTime(player);
    }
  }

  private void resetPlayerTime(Player player) {
    // remove both checks and clears the pin, so a second call for the same player does nothing.
    if (playersWithFixedSleepTime.remove(player.getUniqueId())) {
      player.resetPlayerTime();
    }
  }

  private static void clearWeather(World world) {
    // Both flags are cleared because the caller acts when either storm or thunder is set.
    world.setStorm(false);
    world.setThundering(false);
  }
}
