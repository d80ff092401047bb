package pt.cyvivio.simplesleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
    config = folder.toPath().resolve("plugins/SimpleSleep/config.yml");
    server = new Server(folder);
    world = server.createWorld("world");
    server.loadPlugin();
    admin = new Player("admin", world, Set.of("simplesleep.command", "simplesleep.admin"));
    guest = new Player("guest", world, Set.of());
  }

  private String run(Player sender, String args) {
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

  @Test
  void enablingWritesConfigSetsTheRuleAndAnswersHelpToAnySender() {
    assertTrue(Files.exists(config));
    assertEquals(0, percentage(world));
    for (String args : List.of("", "help")) {
      assertAnswer("/simplesleep reload", guest, args);
    }
    assertAnswer("Unknown subcommand", admin, "nap");
  }
}
