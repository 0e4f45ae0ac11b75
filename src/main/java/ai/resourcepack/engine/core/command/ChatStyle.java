package ai.resourcepack.engine.core.command;

/** The colours of the engine's chat replies, as legacy colour prefixes. */
record ChatStyle(String accent, String body, String command) {}
