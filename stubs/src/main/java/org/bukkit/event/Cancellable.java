// Stand-in for Bukkit's Cancellable (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event;

/** Stand-in for Bukkit's Cancellable. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
