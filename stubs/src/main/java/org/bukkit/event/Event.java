// Stand-in for the Paper API: the base of every event, with the cancelled flag of cancellable ones.
package org.bukkit.event;

public abstract class Event {
  private boolean cancelled;

  public boolean isCancelled() { return cancelled; }

  public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

  public enum Result { DENY, DEFAULT, ALLOW }
}
