// Stand-in for Bukkit's Event (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event;

/** Stand-in for Bukkit's Event. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean async) { this.async = async; }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    /** Stand-in for Bukkit's Event.Result. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
