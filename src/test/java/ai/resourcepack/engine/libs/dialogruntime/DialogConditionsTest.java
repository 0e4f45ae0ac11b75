/*
 * Checks DialogConditions.test, which evaluates a condition string against variable values and a
 * permission check. {name} reads a variable, comparisons take quoted or bare text and numbers, and
 * !, &&, || and brackets combine them. Conditions that cannot be parsed throw
 * IllegalArgumentException.
 */
package ai.resourcepack.engine.libs.dialogruntime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DialogConditionsTest {

    private static final Map<String, String> VALUES = Map.of("arena_state", "ended", "kills", "12");

    private static boolean test(String condition) {
        // Variables are looked up in VALUES through an Optional, and the permission check passes
        // only for arena.join.
        return DialogConditions.test(condition, name -> Optional.ofNullable(VALUES.get(name)), "arena.join"::equals);
    }

    @Test
    void comparisonsReadTextAndNumbers() {
        assertTrue(test("{arena_state} == \"ended\""));
        assertFalse(test("{arena_state} != 'ended'"));
        // 12 and 9 compare as numbers, not as text.
        assertTrue(test("{kills} > 9"));
        // A variable with no value reads as empty text.
        assertTrue(test("{missing} == \"\""));
    }

    @Test
    void permissionsNotAndBracketsJoinThem() {
        // Trace: arena.join passes; 12 < 10 is false and "ended" == running is false, so the
        // negation is true, and true && true is true.
        assertTrue(test("permission:arena.join && !({kills} < 10 || {arena_state} == running)"));
        // arena.admin is refused and 12 <= 3 is false, so the condition is false.
        assertFalse(test("permission:arena.admin || {kills} <= 3"));
    }

    @Test
    void aConditionThatCannotBeReadIsRefused() {
        // A comparison missing its right side and an unclosed bracket are both refused.
        assertThrows(IllegalArgumentException.class, () -> test("{kills} >"));
        assertThrows(IllegalArgumentException.class, () -> test("({kills} > 1"));
    }
}
