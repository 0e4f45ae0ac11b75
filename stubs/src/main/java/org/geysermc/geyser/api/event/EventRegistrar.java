/* Stand-in for Geyser's API (another plug-in, not served here): who subscribed to Geyser's events. */
package org.geysermc.geyser.api.event;

public interface EventRegistrar {
    static EventRegistrar of(Object owner) { return new Owner(owner); }

    /** The same owner gives an equal registrar. */
    record Owner(Object owner) implements EventRegistrar {}
}
