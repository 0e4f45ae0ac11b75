/* Stand-in for Geyser's API (another plug-in, not served here): Geyser's own events, which plug-ins subscribe to. */
package org.geysermc.geyser.api.event;

import java.util.function.Consumer;

public interface EventBus {
    <T> void subscribe(EventRegistrar owner, Class<T> type, Consumer<T> handler);

    void unregisterAll(EventRegistrar owner);
}
