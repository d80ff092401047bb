// Stand-in for the Paper API: a command, as its executor and tab completer receive it.
package org.bukkit.command;

public class Command {
}
