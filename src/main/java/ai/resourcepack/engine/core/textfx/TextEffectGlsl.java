package ai.resourcepack.engine.core.textfx;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads, rewrites and checks the GLSL of Text Effects: strips comments, finds top-level names,
 * prefixes them, and lists what breaks the rules every effect is held to. Nothing here runs any
 * of the code. */
public final class TextEffectGlsl {

    private TextEffectGlsl() {}

    /** Block comments are blanked, keeping their line breaks; line comments are removed. */
    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*[\\s\\S]*?\\*/");
    /**
     * Blocks are blanked first, so a // inside a block comment cannot remove code after the block
     * ends.
     */
    private static final Pattern LINE_COMMENT = Pattern.compile("//[^\\n]*");

    public static String stripComments(String glsl) {
        var m = BLOCK_COMMENT.matcher(glsl);
        var out = new StringBuilder();
        while (m.find()) {
            // Blank the comment but keep its line breaks.
            m.appendReplacement(out,
                    Matcher.quoteReplacement(m.group().replaceAll("[^\\n]", " ")));
        }
        m.appendTail(out);
        // Line breaks survive both passes, so code after a comment stays on its own line.
        return LINE_COMMENT.matcher(out.toString()).replaceAll("");
    }

    /** The name ending the text before a {@code (}: the shape of a function's head. */
    private static final Pattern TRAILING_NAME = Pattern.compile("(\\w+)\\s*$");
    /**
     * Optional qualifiers, a type and a name: "float wave" matches, while "const float X = max"
     * does not, so a call in a top-level initializer is not read as a function.
     */
    private static final Pattern FUNCTION_HEAD =
            Pattern.compile("^(?:(?:const|highp|mediump|lowp)\\s+)*\\w+\\s+\\w+$");
    /** A struct declaration and its name. */
    private static final Pattern STRUCT = Pattern.compile("^struct\\s+(\\w+)");
    /** A {@code const <type>} declaration; the group holds its declarators. */
    private static final Pattern CONSTANT =
            Pattern.compile("^const\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?\\w+\\s+([\\s\\S]*)$");
    private static final Pattern LEADING_NAME = Pattern.compile("^\\s*(\\w+)");

    /**
     * Every function, struct and constant declared at the top level, in the order written.
     *
     * <p>Comments are stripped first, and depth counts both braces and parentheses.
     */
    public static List<String> topLevelNames(String glsl) {
        var names = new LinkedHashSet<String>();
        int depth = 0;
        int statementStart = 0;
        String text = stripComments(glsl);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '{' || ch == '(') {
                // At depth 0 a brace follows a declaration head, and a parenthesis may open a
                // function's parameter list.
                if (depth == 0 && ch == '{') collect(text.substring(statementStart, i), names);
                if (depth == 0 && ch == '(') {
                    String before = text.substring(statementStart, i);
                    var fn = TRAILING_NAME.matcher(before);
                    if (fn.find() && FUNCTION_HEAD.matcher(before.strip()).matches()) {
                        names.add(fn.group(1));
                    }
                }
                depth++;
            } else if (ch == '}' || ch == ')') {
                // Only a closing brace back at depth 0 ends a statement, so a function body ends
                // it but "vec2(1.0, 2.0)" inside a constant does not.
                if (--depth == 0 && ch == '}') statementStart = i + 1;
            } else if (ch == ';' && depth == 0) {
                // Semicolons inside for headers sit at depth 1 or more, so only top-level
                // declarations end here.
                collect(text.substring(statementStart, i), names);
                statementStart = i + 1;
            }
        }
        // The set drops repeats, so an overloaded function is listed once, at its first place.
        return new ArrayList<>(names);
    }

    private static void collect(String statement, Set<String> names) {
        String s = statement.strip();
        var struct = STRUCT.matcher(s);
        if (struct.find()) {
            names.add(struct.group(1));
            return;
        }
        var constant = CONSTANT.matcher(s);
        // Apart from structs and functions, only const declarations give names; other top-level
        // statements are ignored.
        if (!constant.find()) return;
        // "PI = 2.0, TAU = PI * 2.0": the declarator is the first word of each part.
        for (String part : splitTopLevel(constant.group(1))) {
            var name = LEADING_NAME.matcher(part);
            if (name.find()) names.add(name.group(1));
        }
    }

    /** Splits on commas outside any parenthesis: "f(a, b), c" is two declarators, not three. */
    private static List<String> splitTopLevel(String s) {
        var out = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** Any of the names as a whole word, not preceded by a dot. */
    private static Pattern words(List<String> names) {
        // The lookbehind skips field access, so with a name t, f.t is left alone; names from
        // topLevelNames are word characters only, so they need no quoting.
        return Pattern.compile(
                "(?<![\\w.])(" + String.join("|", names) + ")\\b");
    }

    /**
     * Rewrites the top-level names an effect declares to {@code prefix + name}, with comments
     * stripped.
     *
     * @param libraryNames names left alone.
     */
    public static String namespaceEffect(String glsl, String prefix, List<String> libraryNames) {
        var names = new ArrayList<>(topLevelNames(glsl));
        // Library names are left for prefixLibrary.
        names.removeAll(libraryNames);
        String text = stripComments(glsl);
        // An empty alternation would match at every word boundary, so no names means no rewrite.
        if (names.isEmpty()) return text;
        return words(names).matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(prefix + m.group(1)));
    }

    /** Prefixes every library name with {@code rtx_}. */
    public static String prefixLibrary(String glsl, List<String> libraryNames) {
        return words(libraryNames).matcher(glsl)
                .replaceAll(m -> Matcher.quoteReplacement("rtx_" + m.group(1)));
    }

    /** Loops with no provable bound. */
    private static final Pattern LOOPS = Pattern.compile("\\bwhile\\b|\\bdo\\s*\\{");
    private static final Pattern DIRECTIVE = Pattern.compile("#\\s*\\w+");
    private static final Pattern GLOBALS = Pattern.compile(
            "\\buniform\\b|\\b(?:in|out|varying|attribute)\\s+\\w+\\s+\\w+\\s*;"
                    + "|\\bsampler\\w*\\b|\\btexture\\w*\\s*\\(|\\bSampler\\d\\b|\\bGameTime\\b");
    private static final Pattern BUILT_IN = Pattern.compile("\\bgl_\\w+");
    private static final Pattern MAIN = Pattern.compile("\\bmain\\s*\\(");
    private static final Pattern DISCARD = Pattern.compile("\\bdiscard\\b");
    /**
     * The rtx prefix is what prefixLibrary writes, so effect code may not use it.
     */
    private static final Pattern RESERVED = Pattern.compile("\\brtx\\w*");
    /** {@code for (init; bound; step)} — only a constant bound is provable to be finite. */
    private static final Pattern FOR =
            Pattern.compile("\\bfor\\s*\\(([^;]*);([^;]*);([^)]*)\\)");
    /**
     * The literal must end the condition: "i < 8" passes, "i < N" and "8 > i" do not.
     */
    private static final Pattern BOUND = Pattern.compile("(?:<=?|>=?)\\s*(-?\\d+)\\s*$");
    /** A literal start value ending the init, as in "int i = 0". */
    private static final Pattern START = Pattern.compile("=\\s*(-?\\d+)\\s*$");
    private static final Pattern ENTRY = Pattern.compile("\\bvec4\\s+effect\\s*\\(\\s*Fx\\s+\\w+\\s*\\)");

    /** Why {@code glsl} cannot ship (empty when nothing is wrong). */
    public static List<String> problems(String glsl, int maxLoop, int maxSource) {
        // Scanned with comments removed.
        String text = stripComments(glsl);
        var problems = new ArrayList<String>();
        if (LOOPS.matcher(text).find())
            problems.add("while/do loops aren't allowed: use a for with a constant bound.");
        if (DIRECTIVE.matcher(text).find())
            problems.add("Preprocessor directives (#define, #if...) aren't allowed: use const values.");
        if (GLOBALS.matcher(text).find())
            problems.add("No uniforms, samplers, textures or GameTime: read the letter with G(p) and the time from f.t.");
        if (BUILT_IN.matcher(text).find()) problems.add("No gl_ built-ins.");
        if (MAIN.matcher(text).find())
            problems.add("Don't write main: write vec4 effect(Fx f).");
        if (DISCARD.matcher(text).find()) problems.add("Don't discard: return alpha 0.");
        if (RESERVED.matcher(text).find()) problems.add("Names starting rtx are the linker's.");
        var loop = FOR.matcher(text);
        while (loop.find()) {
            var bound = BOUND.matcher(loop.group(2).strip());
            if (!bound.find()) {
                problems.add("Loop for (" + loop.group(1) + ";" + loop.group(2) + ";"
                        + loop.group(3) + ") needs a literal bound, like i < 8.");
            } else if (Math.abs(Double.parseDouble(bound.group(1))) > maxLoop) {
                problems.add("A loop runs to " + bound.group(1) + "; the limit is " + maxLoop + ".");
            } else {
                var start = START.matcher(loop.group(1).strip());
                boolean up = bound.group().startsWith("<");
                if (start.find() && Math.abs(Double.parseDouble(start.group(1))) > maxLoop) {
                    problems.add("A loop starts at " + start.group(1) + "; the limit is " + maxLoop + ".");
                } else if (up ? loop.group(3).contains("-") : loop.group(3).contains("+")) {
                    problems.add("Loop for (" + loop.group(1) + ";" + loop.group(2) + ";"
                            + loop.group(3) + ") must step toward its bound.");
                }
            }
        }
        if (!ENTRY.matcher(text).find())
            problems.add("There's no vec4 effect(Fx f) function.");
        // Measured after comments are stripped, so comments do not count toward maxSource.
        if (text.length() > maxSource) {
            problems.add("The source is " + text.length() + " characters; the limit is "
                    + maxSource + ".");
        }
        return problems;
    }

    // Locale.ROOT so the decimal separator is always a dot, as a GLSL float literal needs.
    static String f1(int n) {
        // f1(3) gives "3.0".
        return String.format(Locale.ROOT, "%.1f", (double) n);
    }

}
