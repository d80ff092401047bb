// Stand-in for a Paper server's console: loads SimpleSleep into the stand-in server, then runs one action a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.GameRules;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ServerStart {
  public static void main(String[] args) throws Exception {
    Server server = new Server(new File("."));
    World world = server.createWorld("world");
    if (List.of(args).contains("LongerDays")) {
      server.enablePlugin(new LongerDays(), "LongerDays", List.of());
    }
    server.loadPlugin();
    CommandSender console = new CommandSender() {
      @Override
      public void sendMessage(String message) { System.out.println(message); }

      @Override
      public boolean hasPermission(String permission) { return true; }
    };

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
      String[] words = line.split(" ");
      try {
        switch (words[0]) {
          case "as" -> server.dispatchCommand(player(server, words[1]), line.split(" ", 3)[2]);
          case "tab" -> System.out.println(server.tabComplete(console, line.substring(4)));
          case "join" -> new Player(words[1], world, Set.of(Arrays.copyOfRange(words, 2, words.length)));
          case "world" -> server.createWorld(words[1]);
          case "time" -> world.setTimeByCommand(Long.parseLong(words[2]));
          case "weather" -> {
            world.setStorm(!words[1].equals("clear"));
            world.setThundering(words[1].equals("thunder"));
          }
          case "bed" -> player(server, words[1]).enterBed(words.length > 2 ? words[2] : null);
          case "leave" -> player(server, words[1]).leaveBed();
          case "skip" -> world.skipNight();
          case "tick" -> {
            for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
              server.tick();
            }
          }
          case "state" -> printState(server);
          default -> server.dispatchCommand(console, line);
        }
      } catch (RuntimeException exception) {
        System.out.println(exception);
      }
    }
    server.stop();
  }

  private static void printState(Server server) {
    for (World world : server.getWorlds()) {
      System.out.println(world.getName() + ": full time " + world.getFullTime() + ", time of day " + world.getTime()
              + ", storm " + world.hasStorm() + ", thunder " + world.isThundering() + ", playersSleepingPercentage "
              + world.getGameRuleValue(GameRules.PLAYERS_SLEEPING_PERCENTAGE));
    }
    for (Player player : server.getOnlinePlayers()) {
      System.out.println(player.getName() + ": client time " + player.getPlayerTime() + ", sleeping "
              + player.isSleeping());
    }
  }

  private static Player player(Server server, String name) {
    return server.getOnlinePlayers().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow();
  }
}
