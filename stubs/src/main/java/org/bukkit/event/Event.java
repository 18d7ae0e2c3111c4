// Stand-in for the Bukkit API: the base of all events.
package org.bukkit.event;

public abstract class Event {
}
