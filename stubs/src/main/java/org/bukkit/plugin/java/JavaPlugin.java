// Stand-in for the Paper API: a plugin's base, with its name, commands, YAML config and enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private String name;
  private Server server;
  private File configFile;
  private FileConfiguration config;
  private boolean enabled;

  public final void init(String name, Server server, File dataFolder, Collection<String> commandNames) {
    this.name = name;
    this.server = server;
    configFile = new File(dataFolder, "config.yml");
    commandNames.forEach(commandName -> commands.put(commandName, new PluginCommand()));
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public Logger getLogger() { return Logger.getLogger(name); }

  public Server getServer() { return server; }

  @Override
  public boolean isEnabled() { return enabled; }

  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      if (enabled) {
        onEnable();
      } else {
        onDisable();
      }
    }
  }

  public PluginCommand getCommand(String name) { return commands.get(name); }

  public FileConfiguration getConfig() {
    if (config == null) {
      reloadConfig();
    }
    return config;
  }

  /**
   * Reads the file alone, whereas Bukkit's reloadConfig also sets the jar's config.yml as
   * defaults, so here a key missing from the file stays missing.
   */
  public void reloadConfig() {
    config = new FileConfiguration();
    try (FileReader reader = new FileReader(configFile)) {
      Map<String, Object> values = new Yaml().load(reader);
      config.values.putAll(values == null ? Map.of() : values);
    } catch (IOException exception) {
      // No file, or none readable: every value is missing.
    }
  }

  public void saveConfig() {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    configFile.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(configFile)) {
      new Yaml(options).dump(getConfig().values, writer);
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public void saveDefaultConfig() {
    configFile.getParentFile().mkdirs();
    try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
      if (!configFile.exists()) {
        Files.copy(defaults, configFile.toPath());
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  public static final class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
      Object value = values;
      for (String key : path.split("\\.")) {
        value = value instanceof Map<?, ?> section ? section.get(key) : null;
      }
      return value;
    }

    /**
     * Only an Integer counts here, whereas Bukkit's getInt converts any Number before falling back
     * on def.
     */
    public int getInt(String path, int def) { return get(path) instanceof Integer value ? value : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
      Map<String, Object> section = values;
      String[] keys = path.split("\\.");
      for (int i = 0; i < keys.length - 1; i++) {
        section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
      }
      section.put(keys[keys.length - 1], value);
    }
  }
}
