// Stand-in for a Paper player: a command sender in a world, with its bed and its client time.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event.Result;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;

public class Player implements CommandSender {
  private final String name;
  private final UUID uniqueId = UUID.randomUUID();
  private final World world;
  private final Set<String> permissions;
  private final List<String> messages = new ArrayList<>();
  private boolean sleeping;
  private Long playerTime;

  public Player(String name, World world, Set<String> permissions) {
    this.name = name;
    this.world = world;
    this.permissions = permissions;
    world.getPlayers().add(this);
  }

  public String getName() { return name; }

  public UUID getUniqueId() { return uniqueId; }

  public World getWorld() { return world; }

  @Override
  public boolean hasPermission(String permission) { return permissions.contains(permission); }

  @Override
  public void sendMessage(String message) {
    messages.add(message);
    System.out.println("[to " + name + "] " + message);
  }

  public List<String> getMessages() { return messages; }

  public boolean isSleeping() { return sleeping; }

  /**
   * The relative flag is ignored, whereas Bukkit with relative true keeps the given time as an
   * offset that follows the world's clock.
   */
  public void setPlayerTime(long time, boolean relative) { playerTime = time; }

  public void resetPlayerTime() { playerTime = null; }

  public Long getPlayerTime() { return playerTime; }

  public void enterBed(String problem) {
    problem = problem == null && world.isDayTime() ? "NOT_POSSIBLE_NOW" : problem;
    Result useBed = Bukkit.getPluginManager().callEvent(new PlayerBedEnterEvent(this, problem)).useBed();
    sleeping = useBed == Result.ALLOW || useBed == Result.DEFAULT && problem == null;
    if (!sleeping) {
      sendMessage("You can sleep only at night or during thunderstorms.");
    }
  }

  public void leaveBed() {
    sleeping = false;
    Bukkit.getPluginManager().callEvent(new PlayerBedLeaveEvent(this));
  }
}
