package ai.resourcepack.engine.api;

import java.util.Set;

/**
 * One resource pack being built: its name and the content namespaces that go into it.
 *
 * @param name       the pack's name
 * @param namespaces the namespaces built into it
 */
public record Bundle(String name, Set<String> namespaces) {
}
