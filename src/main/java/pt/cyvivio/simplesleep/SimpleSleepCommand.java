/*
 * Handles the /simplesleep command and its tab completion. onCommand shows help for no arguments
 * or "help" before any permission check, then requires the command permission and dispatches on
 * the lowercased first argument. Each subcommand checks its argument count and, for changes and
 * reload, the admin permission, then reads or writes settings through the plugin, which saves them
 * and reapplies the gamerule where needed. Every path returns true, so Bukkit never falls back to
 * printing the plugin.yml usage text.
 */
package pt.cyvivio.simplesleep;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * One instance is registered as both executor and tab completer; it keeps no state beyond the
 * plugin reference.
 */
final class SimpleSleepCommand implements CommandExecutor, TabCompleter {
  private static final String COMMAND_PERMISSION = "simplesleep.command";
  private static final String ADMIN_PERMISSION = "simplesleep.admin";

  private final SimpleSleepPlugin plugin;

  SimpleSleepCommand(SimpleSleepPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Help comes before the permission check, so players without any permission can still see the
    // usage lines.
    if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
      sendHelp(sender, label);
      return true;
    }

    if (!sender.hasPermission(COMMAND_PERMISSION)) {
      sender.sendMessage("§cYou do not have permission to use this command.");
      return true;
    }

    // Labels are lowercase because the argument is lowercased first, so "sleepingPercentage" typed
    // in any case matches; toggle receives the camel-case feature name that its own branch and
    // messages compare against.
    return switch (args[0].toLowerCase(Locale.ROOT)) {
      case "status" -> status(sender, args);
      case "sleepingpercentage" -> sleepingPercentage(sender, args);
      case "daytimestormsleep" -> toggle(sender, args, "daytimeStormSleep");
      case "clearweatheraftersleep" -> toggle(sender, args, "clearWeatherAfterSleep");
      case "reload" -> reload(sender, args);
      default -> {
        sender.sendMessage("§cUnknown subcommand. Use /" + label + " help.");
        yield true;
      }
    };
  }

  private boolean status(CommandSender sender, String[] args) {
    if (args.length != 1) {
      sender.sendMessage("§cUsage: /simplesleep status");
      return true;
    }

    sender.sendMessage("§6--- SimpleSleep Settings ---");
    sender.sendMessage("§7Sleeping percentage: §f" + plugin.getSleepingPercentage() + "%");
    sender.sendMessage("§7Daytime storm sleep: " + state(plugin.isStormDaytimeSleepEnabled()));
    sender.sendMessage("§7Clear weather after sleep: " + state(plugin.isWeatherClearingAfterSleepEnabled()));
    return true;
  }

  /**
   * The admin check runs before the usage check, and out-of-range or non-numeric values are
   * rejected before the plugin is touched: "150" gets the range message, "abc" reaches the
   * NumberFormatException branch.
   */
  private boolean sleepingPercentage(CommandSender sender, String[] args) {
    if (!sender.hasPermission(ADMIN_PERMISSION)) {
      return noAdminPermission(sender);
    }

    if (args.length != 2) {
      sender.sendMessage("§cUsage: /simplesleep sleepingPercentage <0-100>");
      return true;
    }

    try {
      int percentage = Integer.parseInt(args[1]);
      if (percentage < 0 || percentage > 100) {
        sender.sendMessage("§cSleeping percentage must be between 0 and 100.");
        return true;
      }

      plugin.setSleepingPercentage(percentage);
      sender.sendMessage("§aSleeping percentage set to §f" + percentage + "%§a.");
    } catch (NumberFormatException exception) {
      sender.sendMessage("§cSleeping percentage must be a whole number between 0 and 100.");
    }

    return true;
  }

  /**
   * Any feature string other than exactly "daytimeStormSleep" is handled as the clear-weather
   * setting.
   */
  private boolean toggle(CommandSender sender, String[] args, String feature) {
    if (!sender.hasPermission(ADMIN_PERMISSION)) {
      return noAdminPermission(sender);
    }

    // The current value is read only so that the bare subcommand can report it without changing
    // anything.
    boolean current = feature.equals("daytimeStormSleep")
            ? plugin.isStormDaytimeSleepEnabled()
            : plugin.isWeatherClearingAfterSleepEnabled();
    Boolean enabled = parseToggle(sender, args, feature, current);
    // Null means parseToggle has already sent the sender a reply.
    if (enabled == null) {
      return true;
    }

    if (feature.equals("daytimeStormSleep")) {
      plugin.setStormDaytimeSleepEnabled(enabled);
      sender.sendMessage(enabled ? "§aDaytime storm sleep enabled." : "§eDaytime storm sleep disabled.");
    } else {
      plugin.setWeatherClearingAfterSleepEnabled(enabled);
      sender.sendMessage(enabled ? "§aClear weather after sleep enabled." : "§eClear weather after sleep disabled.");
    }

    return true;
  }

  private boolean reload(CommandSender sender, String[] args) {
    // Unlike sleepingPercentage, the argument count is checked here before the admin permission.
    if (args.length != 1) {
      sender.sendMessage("§cUsage: /simplesleep reload");
      return true;
    }

    if (!sender.hasPermission(ADMIN_PERMISSION)) {
      return noAdminPermission(sender);
    }

    plugin.reloadSleepSettings();
    sender.sendMessage("§aSimpleSleep configuration reloaded.");
    return true;
  }

  /**
   * Returns null in three cases, each with its own message: a single argument reports the current
   * state, any count other than two prints usage, and a word other than on or off is refused.
   * Example: "daytimeStormSleep ON" lowercases to "on" and returns true.
   */
  private Boolean parseToggle(CommandSender sender, String[] args, String feature, boolean currentValue) {
    if (args.length == 1) {
      sender.sendMessage("§7" + feature + ": " + state(currentValue));
      return null;
    }

    if (args.length != 2) {
      sender.sendMessage("§cUsage: /simplesleep " + feature + " <on|off>");
      return null;
    }

    Boolean enabled = switch (args[1].toLowerCase(Locale.ROOT)) {
      case "on" -> true;
      case "off" -> false;
      default -> null;
    };

    if (enabled == null) {
      sender.sendMessage("§cUse on or off.");
    }

    return enabled;
  }

  private void sendHelp(CommandSender sender, String label) {
    sender.sendMessage("§6========== SimpleSleep Help ==========");
    sender.sendMessage("§f/" + label + " status §7- view sleep and weather settings");
    sender.sendMessage("§f/" + label + " sleepingPercentage <0-100> §7- players required to sleep");
    sender.sendMessage("§f/" + label + " daytimeStormSleep <on|off> §7- allow daytime storm sleeping");
    sender.sendMessage("§f/" + label + " clearWeatherAfterSleep <on|off> §7- clear weather after sleep skips");
    sender.sendMessage("§f/" + label + " reload §7- reload config.yml");
  }

  private boolean noAdminPermission(CommandSender sender) {
    sender.sendMessage("§cYou need the " + ADMIN_PERMISSION + " permission to change settings or reload the plugin.");
    return true;
  }

  /**
   * Colour-coded word shared by status and the bare toggle report.
   */
  private static String state(boolean enabled) {
    return enabled ? "§aenabled" : "§cdisabled";
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    List<String> candidates = new ArrayList<>();

    if (args.length == 1) {
      candidates.addAll(List.of(
              "help",
              "status",
              "sleepingPercentage",
              "daytimeStormSleep",
              "clearWeatherAfterSleep",
              "reload"));
    } else if (args.length == 2
            && (args[0].equalsIgnoreCase("daytimeStormSleep") || args[0].equalsIgnoreCase("clearWeatherAfterSleep"))) {
      candidates.addAll(List.of("on", "off"));
    }

    // The last argument is the partial word being typed; matching is a case-insensitive prefix
    // test, so "sl" keeps "sleepingPercentage" and an empty word keeps every candidate.
    String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
    return candidates.stream()
            .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
            .toList();
  }
}
