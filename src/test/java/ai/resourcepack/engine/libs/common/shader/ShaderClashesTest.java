/*
 * Checks ShaderClashes.combine, which merges two GLSL shaders for the same file into one. The
 * result takes their #version, declares the shared input once and keeps their extra outputs. It
 * calls each main under a renamed function, running theirs where the condition read from its
 * "rpai-merge:" comment holds and ours elsewhere. A name that the two shaders declare with
 * different types makes combine throw.
 */
package ai.resourcepack.engine.libs.common.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShaderClashesTest {

    private static final String OURS = """
            #version 150
            #moj_import <fog.glsl>
            in vec4 Color;
            out vec4 vertexColor;
            void main() {
                vertexColor = Color;
            }
            """;

    @Test
    void theirShaderRunsWhereItsConditionHoldsAndOursElsewhere() {
        String theirs = """
                #version 330
                // rpai-merge: Color.a < 0.01
                in vec4 Color;
                out vec4 vertexColor;
                out float hud;
                void main() {
                    vertexColor = vec4(1.0);
                    hud = 1.0;
                }
                """;
        // condition(theirs) reads the expression after "rpai-merge:", here Color.a < 0.01; the
        // index 0 appears in the renamed functions as rpe_merged0_.
        String combined = ShaderClashes.combine(OURS, theirs, ShaderClashes.condition(theirs), 0);
        // Their "#version 330" leads the result, not our 150.
        assertTrue(combined.startsWith("#version 330\n"), combined);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences; 1 means Color is declared once.
        assertEquals(1, combined.split("in vec4 Color;", -1).length - 1, combined);
        assertTrue(combined.contains("out float hud;"), combined);
        assertTrue(combined.contains("if (Color.a < 0.01) {\n        rpe_merged0_theirs();\n    } else {\n        rpe_merged0_ours();"),
                combined);
    }

    @Test
    void aNameBothDeclareDifferentlyCannotBeCombined() {
        String theirs = """
                // rpai-merge: true
                in vec3 Color;
                void main() {
                }
                """;
        // Color is vec4 in ours but vec3 here, so combine refuses with IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ShaderClashes.combine(OURS, theirs, "true", 0));
        assertEquals("both declare Color differently", e.getMessage());
    }
}
