package ai.resourcepack.engine.libs.dialogruntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The conditions dialogs and looping VFX are written with, such as {@code {arena_state} == "ended"}.
 *
 * <p>A comparison is two values with {@code ==}, {@code !=}, {@code <}, {@code <=}, {@code >} or
 * {@code >=} between them; a value is a {@code {variable}}, a quoted text or a bare word. Two
 * numbers compare as numbers, anything else as text, where only {@code ==} and {@code !=} can hold.
 * A value standing alone holds when it reads {@code true}, and {@code permission:<node>} when the
 * player has that permission. {@code !}, {@code &&}, {@code ||} and brackets join them.</p>
 */
public final class DialogConditions {

    private static final List<String> COMPARISONS = List.of("==", "!=", "<=", ">=", "<", ">");
    private static final String PERMISSION = "permission:";

    private final List<String> tokens;
    private final Function<String, Optional<String>> variable;
    private final Predicate<String> hasPermission;
    private final String condition;
    private int at;

    private DialogConditions(String condition, Function<String, Optional<String>> variable,
                             Predicate<String> hasPermission) {
        this.condition = condition;
        this.tokens = tokens(condition);
        this.variable = variable;
        this.hasPermission = hasPermission;
    }

    /**
     * Whether the condition holds.
     *
     * @param variable      a variable's value by name; a variable with none reads as empty text
     * @param hasPermission whether the player has a permission
     * @throws IllegalArgumentException when the condition cannot be read
     */
    public static boolean test(String condition, Function<String, Optional<String>> variable,
                               Predicate<String> hasPermission) {
        DialogConditions reading = new DialogConditions(condition, variable, hasPermission);
        boolean holds = reading.or();
        if (reading.at < reading.tokens.size()) throw reading.wrong("Unexpected " + reading.tokens.get(reading.at));
        return holds;
    }

    private boolean or() {
        boolean holds = and();
        while (next("||")) holds = and() | holds;
        return holds;
    }

    private boolean and() {
        boolean holds = unary();
        while (next("&&")) holds = unary() & holds;
        return holds;
    }

    private boolean unary() {
        if (next("!")) return !unary();
        if (next("(")) {
            boolean holds = or();
            if (!next(")")) throw wrong("A bracket is not closed");
            return holds;
        }
        String left = take();
        String op = at < tokens.size() && COMPARISONS.contains(tokens.get(at)) ? tokens.get(at++) : null;
        if (op == null) {
            // A permission test or a lone value: the word itself, not what it stands for.
            if (left.startsWith(PERMISSION)) return hasPermission.test(left.substring(PERMISSION.length()));
            return "true".equalsIgnoreCase(value(left));
        }
        return compare(value(left), op, value(take()));
    }

    private static boolean compare(String left, String op, String right) {
        Double a = number(left);
        Double b = number(right);
        if (a != null && b != null) {
            int c = Double.compare(a, b);
            return switch (op) {
                case "==" -> c == 0;
                case "!=" -> c != 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                case ">" -> c > 0;
                default -> c >= 0;
            };
        }
        return switch (op) {
            case "==" -> left.equals(right);
            case "!=" -> !left.equals(right);
            default -> false;
        };
    }

    /** What a value token stands for: a variable's value, a quoted text without its quotes, or the word. */
    private String value(String token) {
        if (token.startsWith("{")) return variable.apply(token.substring(1, token.length() - 1).trim()).orElse("");
        if (token.startsWith("\"") || token.startsWith("'")) return token.substring(1, token.length() - 1);
        return token;
    }

    private static Double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean next(String token) {
        if (at < tokens.size() && tokens.get(at).equals(token)) {
            at++;
            return true;
        }
        return false;
    }

    /** The next value token. */
    private String take() {
        if (at >= tokens.size()) throw wrong("A value is missing");
        String token = tokens.get(at++);
        if (COMPARISONS.contains(token) || List.of("&&", "||", "!", "(", ")").contains(token)) {
            throw wrong("A value is missing before " + token);
        }
        return token;
    }

    private IllegalArgumentException wrong(String why) {
        return new IllegalArgumentException(why + " in the condition " + condition);
    }

    /** Splits a condition into operators, brackets, {variables}, quoted texts and words. */
    private List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            String two = text.substring(i, Math.min(text.length(), i + 2));
            int end;
            if (List.of("==", "!=", "<=", ">=", "&&", "||").contains(two)) {
                end = i + 2;
            } else if ("<>!()".indexOf(c) >= 0) {
                end = i + 1;
            } else if (c == '{' || c == '"' || c == '\'') {
                end = text.indexOf(c == '{' ? '}' : c, i + 1) + 1;
                if (end == 0) throw new IllegalArgumentException(c + " is not closed in the condition " + text);
            } else {
                end = i;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                        && "<>!=()&|{\"'".indexOf(text.charAt(end)) < 0) end++;
                if (end == i) throw new IllegalArgumentException("Unexpected " + c + " in the condition " + text);
            }
            out.add(text.substring(i, end));
            i = end;
        }
        return out;
    }
}
