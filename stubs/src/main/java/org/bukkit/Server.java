// Stand-in for the Paper server; it is also its own plugin manager and scheduler.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
  private final File folder;
  private final List<World> worlds = new ArrayList<>();
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
  private final Map<Method, Listener> handlers = new LinkedHashMap<>();
  private final Map<Runnable, Long> dueTicks = new LinkedHashMap<>();
  private long currentTick;

  public Server(File folder) {
    this.folder = folder;
    Bukkit.setServer(this);
  }

  public List<World> getWorlds() { return worlds; }

  public List<Player> getOnlinePlayers() {
    return worlds.stream().flatMap(world -> world.getPlayers().stream()).toList();
  }

  public Server getPluginManager() { return this; }

  public Server getScheduler() { return this; }

  public World createWorld(String name) {
    World world = new World(name);
    worlds.add(world);
    callEvent(new WorldLoadEvent(world));
    return world;
  }

  @SuppressWarnings("unchecked")
  public void loadPlugin() throws ReflectiveOperationException {
    Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
    Object plugin = Class.forName((String) description.get("main")).getConstructor().newInstance();
    Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
    enablePlugin((JavaPlugin) plugin, (String) description.get("name"), commands.keySet());
  }

  public <P extends JavaPlugin> P enablePlugin(P plugin, String name, Collection<String> commandNames) {
    plugin.init(name, this, new File(folder, "plugins/" + name), commandNames);
    plugins.put(name, plugin);
    plugin.setEnabled(true);
    return plugin;
  }

  public Plugin getPlugin(String name) { return plugins.get(name); }

  public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

  public void stop() { plugins.values().forEach(this::disablePlugin); }

  public void registerEvents(Listener listener, Plugin plugin) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
        handlers.put(method, listener);
      }
    }
  }

  /**
   * Runs handlers in registration order and returns the event, whereas Bukkit's callEvent returns
   * nothing and orders handlers by EventPriority.
   */
  public <E extends Event> E callEvent(E event) {
    for (Method method : handlers.keySet()) {
      boolean skipped = event.isCancelled() && method.getAnnotation(EventHandler.class).ignoreCancelled();
      if (method.getParameterTypes()[0].isInstance(event) && !skipped) {
        try {
          method.invoke(handlers.get(method), event);
        } catch (ReflectiveOperationException exception) {
          throw new IllegalStateException(exception);
        }
      }
    }
    return event;
  }

  public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1L); }

  /**
   * Keyed by the Runnable, so scheduling the same one twice keeps one run, and no task is
   * returned, unlike Bukkit's scheduler, which returns a BukkitTask for each call.
   */
  public void runTaskLater(Plugin plugin, Runnable task, long delay) { dueTicks.put(task, currentTick + delay); }

  public void tick() {
    currentTick++;
    for (Runnable task : List.copyOf(dueTicks.keySet())) {
      if (dueTicks.get(task) <= currentTick) {
        dueTicks.remove(task);
        task.run();
      }
    }
  }

  public PluginCommand getPluginCommand(String name) {
    return plugins.values().stream().map(plugin -> plugin.getCommand(name)).filter(command -> command != null)
            .findFirst().orElse(null);
  }

  /**
   * Ignores any plugin.yml permission and a false result from onCommand, which Bukkit answers with
   * a refusal or the usage message.
   */
  public void dispatchCommand(CommandSender sender, String commandLine) {
    String[] words = commandLine.split(" ");
    PluginCommand command = getPluginCommand(words[0]);
    if (command == null) {
      sender.sendMessage("Unknown command: " + words[0]);
    } else {
      command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
  }

  public List<String> tabComplete(CommandSender sender, String commandLine) {
    String[] words = commandLine.split(" ", -1);
    PluginCommand command = getPluginCommand(words[0]);
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    return command == null || args.length == 0 ? List.of()
            : command.getTabCompleter().onTabComplete(sender, command, words[0], args);
  }
}
