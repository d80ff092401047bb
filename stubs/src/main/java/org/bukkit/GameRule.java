// Stand-in for the Paper API: a game rule's key.
package org.bukkit;

public record GameRule<T>(String name) {
}
