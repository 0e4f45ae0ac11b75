package ai.resourcepack.engine.core.transition;

import ai.resourcepack.engine.api.TransitionInfo;

/// A registered transition with its glyph and the colours it is drawn in.
public record TransitionEntry(TransitionInfo info, String glyph,
                              String inColor, String outColor, String autoColor) {
}
