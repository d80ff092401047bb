/*
 * Loads the SimpleSleep plugin from its plugin.yml into a fresh test server for each test, beside
 * one world, an admin holding both permissions and a guest holding none. Tests dispatch commands,
 * fire bed and time-skip events and advance the scheduler with tick. They then check the saved
 * config, the sleeping-percentage game rule, the clock, the weather and client times.
 */
package pt.cyvivio.simplesleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.GameRules;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.world.ClockTimeSkipEvent.SkipReason;
import org.bukkit.event.world.TimeSkipEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.LongerDays;

class SimpleSleepPluginTest {
  @TempDir
  File folder;
  Path config;
  Server server;
  World world;
  Player admin;
  Player guest;

  @BeforeEach
  void loadPlugin() throws Exception {
    // enablePlugin puts a data folder at plugins/<name>, so this path assumes plugin.yml names the
    // plugin SimpleSleep.
    config = folder.toPath().resolve("plugins/SimpleSleep/config.yml");
    server = new Server(folder);
    // The world is created before the plugin loads, so no plugin listener sees its WorldLoadEvent,
    // and the plugin must set the rule on it at enable.
    world = server.createWorld("world");
    server.loadPlugin();
    admin = new Player("admin", world, Set.of("simplesleep.command", "simplesleep.admin"));
    guest = new Player("guest", world, Set.of());
  }

  private String run(Player sender, String args) {
    // Cleared first so the result holds only this command's replies; a command with no reply
    // yields an empty string.
    sender.getMessages().clear();
    server.dispatchCommand(sender, "simplesleep " + args);
    return String.join("\n", sender.getMessages());
  }

  private void assertAnswer(String expected, Player sender, String args) {
    String answer = run(sender, args);
    assertTrue(answer.contains(expected), answer);
  }

  private int percentage(World world) {
    return world.getGameRuleValue(GameRules.PLAYERS_SLEEPING_PERCENTAGE);
  }

  private void sleepInDaytimeStorm() {
    // 50_000 mod 24_000 is 2_000, which is daytime without thunder, so enterBed reports
    // NOT_POSSIBLE_NOW, the refusal that a storm sleep overrides.
    world.setFullTime(50_000L);
    world.setStorm(true);
    admin.enterBed(null);
  }

  @Test
  void enablingWritesConfigSetsTheRuleAndAnswersHelpToAnySender() {
    assertTrue(Files.exists(config));
    assertEquals(0, percentage(world));
    // An empty string splits to no arguments at all, and both forms must give help even to the
    // guest.
    for (String args : List.of("", "help")) {
      assertAnswer("/simplesleep reload", guest, args);
    }
    assertAnswer("Unknown subcommand", admin, "nap");
  }

  @Test
  void statusShowsTheSettings() {
    assertAnswer("percentage: §f0%\n§7Daytime storm sleep: §aenabled\n§7Clear weather after sleep: §aenabled", admin, "status");
    assertAnswer("do not have permission", guest, "status");
    assertAnswer("Usage", admin, "status now");
  }

  @Test
  void sleepingPercentageIsSavedAndSetOnEveryWorld() throws Exception {
    assertAnswer("set to §f50%", admin, "sleepingPercentage 50");
    assertTrue(Files.readString(config).contains("players-sleeping-percentage: 50"));
    assertEquals(50, percentage(world));
    // A world created afterwards gets 50 too, through the WorldLoadEvent that now reaches the
    // plugin.
    assertEquals(50, percentage(server.createWorld("nether")));

    Player user = new Player("user", world, Set.of("simplesleep.command"));
    assertAnswer("simplesleep.admin permission", user, "sleepingPercentage 9");
    assertAnswer("Usage", admin, "sleepingPercentage");
    assertAnswer("whole number", admin, "sleepingPercentage 50%");
    assertAnswer("between 0 and 100", admin, "sleepingPercentage 101");
    assertEquals(50, percentage(world));
  }

  @Test
  void togglesChangeOnlyTheirOwnSetting() {
    run(admin, "daytimeStormSleep off");
    assertAnswer("storm sleep: §cdisabled\n§7Clear weather after sleep: §aenabled", admin, "status");
    run(admin, "clearWeatherAfterSleep off");
    run(admin, "daytimeStormSleep on");
    assertAnswer("storm sleep: §aenabled\n§7Clear weather after sleep: §cdisabled", admin, "status");
    assertEquals("§7clearWeatherAfterSleep: §cdisabled", run(admin, "clearWeatherAfterSleep"));
    assertEquals("§cUse on or off.", run(admin, "daytimeStormSleep maybe"));
  }

  @Test
  void reloadReadsTheEditedConfigAndOutOfRangeReadsAsZero() throws Exception {
    // Overwrites the whole file, so every other key is missing when the reload reads it.
    Files.writeString(config, "sleep:\n  players-sleeping-percentage: 30\n");
    run(admin, "reload");
    assertAnswer("percentage: §f30%", admin, "status");
    assertEquals(30, percentage(world));
    Files.writeString(config, "sleep:\n  players-sleeping-percentage: 150\n");
    run(admin, "reload");
    assertEquals(0, percentage(world));
    assertAnswer("Usage", admin, "reload x");
  }

  @Test
  void tabCompletesSubcommandsAndSwitches() {
    // The trailing space splits with limit -1 into an empty last word, so all six subcommands
    // match it.
    assertEquals(6, server.tabComplete(admin, "simplesleep ").size());
    assertEquals(List.of("daytimeStormSleep"), server.tabComplete(admin, "simplesleep day"));
    assertEquals(List.of("on", "off"), server.tabComplete(admin, "simplesleep clearWeatherAfterSleep o"));
    assertEquals(List.of(), server.tabComplete(admin, "simplesleep status "));
  }

  @Test
  void stormSleepMovesTheClockToNightOnlyWhenEnabledInADaytimeStormWithNoBedProblem() {
    // Each refusal below must leave the clock alone: first the feature is off, then the problem is
    // NOT_SAFE rather than NOT_POSSIBLE_NOW, then there is no storm.
    run(admin, "daytimeStormSleep off");
    sleepInDaytimeStorm();
    run(admin, "daytimeStormSleep on");
    admin.enterBed("NOT_SAFE");
    world.setStorm(false);
    admin.enterBed(null);
    assertEquals(50_000L, world.getFullTime());
    // Time of day 14_000 is night, so the bed works unaided and neither the clock nor the client
    // time is touched.
    world.setFullTime(62_000L);
    world.setStorm(true);
    admin.enterBed(null);
    assertEquals(62_000L, world.getFullTime());
    assertNull(admin.getPlayerTime());

    sleepInDaytimeStorm();
    // 61_000 is 2 × 24_000 + 13_000, that day's nightfall, while the client keeps seeing 2_000,
    // its time of day before the jump.
    assertEquals(61_000L, world.getFullTime());
    assertEquals(2_000L, admin.getPlayerTime());
    // The bed had a problem, so only a handler setting useBed to ALLOW makes the player sleep.
    assertTrue(admin.isSleeping());
  }

  @Test
  void stormSleepIsUndoneWithoutSleepOnTheNextTickOrOnLeavingTheBed() {
    world.setFullTime(50_000L);
    world.setStorm(true);
    server.callEvent(new PlayerBedEnterEvent(admin, null));
    assertEquals(61_000L, world.getFullTime());
    // Nobody is asleep after the bare event, so the task due on this tick restores 50_000.
    server.tick();
    assertEquals(50_000L, world.getFullTime());
    assertNull(admin.getPlayerTime());

    admin.enterBed(null);
    admin.leaveBed();
    assertEquals(50_000L, world.getFullTime());
    assertNull(admin.getPlayerTime());
  }

  @Test
  void nightSkipCompletesTheStormSleepAndClearsTheWeatherUnlessOffOrACommandSkip() {
    sleepInDaytimeStorm();
    world.setThundering(true);
    // Fired directly, so the clock stays at 61_000; 11_000 is the skip from there to 72_000.
    server.callEvent(new TimeSkipEvent(world, SkipReason.NIGHT_SKIP, 11_000L));
    assertEquals(2_000L, admin.getPlayerTime());
    // Client time and weather are reset on the next tick, not inside the event.
    server.tick();
    assertNull(admin.getPlayerTime());
    assertFalse(world.hasStorm() || world.isThundering());
    admin.leaveBed();
    assertEquals(61_000L, world.getFullTime());

    run(admin, "clearWeatherAfterSleep off");
    sleepInDaytimeStorm();
    world.skipNight();
    assertTrue(world.hasStorm());

    run(admin, "clearWeatherAfterSleep on");
    sleepInDaytimeStorm();
    // A COMMAND skip neither clears the weather nor completes the sleep, so leaving the bed still
    // restores 50_000.
    world.setTimeByCommand(70_000L);
    assertTrue(world.hasStorm());
    admin.leaveBed();
    assertEquals(50_000L, world.getFullTime());
  }

  @Test
  void longerDaysTakesTheStormSleepWhenEnabled() {
    LongerDays longerDays = server.enablePlugin(new LongerDays(), "LongerDays", List.of());
    sleepInDaytimeStorm();
    assertFalse(longerDays.beginSleepTransition(world));
    admin.leaveBed();
    assertEquals(50_000L, world.getFullTime());
    // True again shows that leaving the bed cancelled the transition; this call itself moves the
    // clock.
    assertTrue(longerDays.beginSleepTransition(world));
  }

  @Test
  void disablingResetsOnlyTheClientTimesThePluginFixed() {
    sleepInDaytimeStorm();
    guest.setPlayerTime(5_000L, false);
    // stop disables every plugin; only the client time SimpleSleep fixed may be reset.
    server.stop();
    assertNull(admin.getPlayerTime());
    assertEquals(5_000L, guest.getPlayerTime());
  }
}
