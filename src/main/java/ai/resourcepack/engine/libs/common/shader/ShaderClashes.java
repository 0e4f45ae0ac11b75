package ai.resourcepack.engine.libs.common.shader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Which core shaders a resource pack replaces, and the combining of two text shaders into one.
 */
public final class ShaderClashes {

    /** A core shader file at a pack's root or one folder down (an overlay): group 1 is its name. */
    private static final Pattern CORE = Pattern.compile("(?:[^/]+/)?assets/minecraft/shaders/core/([^/]+)\\.(?:vsh|fsh|json)");
    /** The line a shader says on when it is the one drawing: the rest of it is a GLSL condition. */
    static final String MARKER = "// rpai-merge:";
    private static final Pattern VERSION = Pattern.compile("#version\\s+(\\d+).*");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\(");
    private static final Pattern BLOCK = Pattern.compile("(\\w+)\\s*\\{");
    private static final Pattern LAST = Pattern.compile("(\\w+)\\s*$");
    private static final Pattern MAIN = Pattern.compile("\\bmain\\s*\\(");
    private static final Pattern CONDITIONAL = Pattern.compile("#\\s*(?:if|ifdef|ifndef|elif|else|endif)\\b.*");

    private ShaderClashes() {}

    /** The names of the core shaders the zip replaces; none when it cannot be read. */
    public static Set<String> inZip(Path zip) {
        return names(files(zip).keySet());
    }

    /** The names of the core shaders among these pack paths. */
    static Set<String> names(Collection<String> paths) {
        Set<String> names = new TreeSet<>();
        for (String path : paths) {
            Matcher matcher = CORE.matcher(path);
            if (matcher.matches()) names.add(matcher.group(1));
        }
        return names;
    }

    /** The core shader files of a pack, a zip or a folder, by their path in it; none when it cannot be read. */
    static Map<String, byte[]> files(Path pack) {
        Map<String, byte[]> files = new TreeMap<>();
        try {
            if (Files.isDirectory(pack)) {
                try (Stream<Path> walk = Files.walk(pack, 6)) {
                    for (Path file : walk.filter(Files::isRegularFile).toList()) {
                        String path = pack.relativize(file).toString().replace('\\', '/');
                        if (CORE.matcher(path).matches()) files.put(path, Files.readAllBytes(file));
                    }
                }
                return files;
            }
            try (ZipFile zip = new ZipFile(pack.toFile())) {
                for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                    ZipEntry entry = all.nextElement();
                    if (entry.isDirectory() || !CORE.matcher(entry.getName()).matches()) continue;
                    try (InputStream in = zip.getInputStream(entry)) {
                        files.put(entry.getName(), in.readAllBytes());
                    }
                }
            }
        } catch (IOException | UncheckedIOException e) {
            return Map.of();
        }
        return files;
    }

    /** The condition a shader file gives on its marker line, or {@code null} when it has none. */
    static String condition(String source) {
        for (String line : source.split("\n")) {
            int at = line.indexOf(MARKER);
            if (at >= 0 && !line.substring(at + MARKER.length()).isBlank()) {
                return line.substring(at + MARKER.length()).trim();
            }
        }
        return null;
    }

    /**
     * One GLSL source out of ours and theirs: the higher {@code #version}, the directives of both,
     * every declaration and function of both (once where both have the same one), and a
     * {@code main} that runs theirs where {@code when} holds and ours everywhere else.
     *
     * @param round tells apart the renamed {@code main}s when a combined source is combined again
     * @throws IllegalArgumentException when both declare one name differently, which no combined
     *                                  source can hold
     */
    static String combine(String ours, String theirs, String when, int round) {
        List<Item> mine = items(ours);
        List<Item> other = items(theirs);
        Set<String> named = new TreeSet<>();
        for (Item item : mine) if (item.name() != null) named.add(item.name());
        int version = 0;
        String versionLine = null;
        List<String> directives = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        String ourMain = "rpe_merged" + round + "_ours";
        String theirMain = "rpe_merged" + round + "_theirs";
        for (Item item : mine) {
            if (item.directive() && !item.conditional()) continue;
            body.append(item.name() != null && item.name().equals("main")
                    ? MAIN.matcher(item.text()).replaceFirst(ourMain + "(") : item.text());
        }
        for (Item item : other) {
            if (item.conditional()) {
                body.append(item.text());
                continue;
            }
            if (item.directive() || item.name() == null) continue;
            if (item.name().equals("main")) {
                body.append(MAIN.matcher(item.text()).replaceFirst(theirMain + "("));
                continue;
            }
            if (!named.contains(item.name())) {
                body.append(item.text());
            } else if (mine.stream().noneMatch(m -> m.code().equals(item.code()))) {
                throw new IllegalArgumentException("both declare " + item.name() + " differently");
            }
        }
        for (List<Item> source : List.of(mine, other)) {
            for (Item item : source) {
                if (!item.directive() || item.conditional()) continue;
                Matcher matcher = VERSION.matcher(item.code());
                if (!matcher.matches()) {
                    if (!directives.contains(item.code())) directives.add(item.code());
                } else if (Integer.parseInt(matcher.group(1)) > version) {
                    version = Integer.parseInt(matcher.group(1));
                    versionLine = item.code();
                }
            }
        }
        StringBuilder out = new StringBuilder();
        if (versionLine != null) out.append(versionLine).append("\n\n");
        for (String directive : directives) out.append(directive).append('\n');
        out.append('\n').append(body).append('\n')
                .append("void main() {\n")
                .append("    if (").append(when).append(") {\n")
                .append("        ").append(theirMain).append("();\n")
                .append("    } else {\n")
                .append("        ").append(ourMain).append("();\n")
                .append("    }\n")
                .append("}\n");
        return out.toString();
    }

    /**
     * A shader program file out of ours and theirs: ours, with the attributes, samplers and
     * uniforms only theirs names added.
     */
    static String combineProgram(String ours, String theirs) {
        JsonObject mine = JsonParser.parseString(ours).getAsJsonObject();
        JsonObject other = JsonParser.parseString(theirs).getAsJsonObject();
        for (String list : List.of("attributes", "samplers", "uniforms")) {
            if (!other.has(list) || !other.get(list).isJsonArray()) continue;
            if (!mine.has(list) || !mine.get(list).isJsonArray()) mine.add(list, new JsonArray());
            JsonArray into = mine.getAsJsonArray(list);
            Set<String> held = new TreeSet<>();
            for (JsonElement element : into) held.add(nameOf(element));
            for (JsonElement element : other.getAsJsonArray(list)) {
                if (held.add(nameOf(element))) into.add(element);
            }
        }
        return mine.toString();
    }

    /** An attribute is named by its text, a sampler or uniform by its {@code name}. */
    private static String nameOf(JsonElement element) {
        return element.isJsonObject() && element.getAsJsonObject().has("name")
                ? element.getAsJsonObject().get("name").getAsString() : element.toString();
    }

    /**
     * One top-level piece of a GLSL source.
     *
     * @param name      what it declares, the directive's own text, or {@code null} for comments
     * @param text      as written, comments and line ends included
     * @param code      without comments, with runs of white space made one space
     * @param directive whether it is a {@code #} line
     */
    private record Item(String name, String text, String code, boolean directive) {

        /** Whether it is an {@code #if...}, {@code #else} or {@code #endif} line, which stays where it stands. */
        boolean conditional() {
            return directive && CONDITIONAL.matcher(code).matches();
        }
    }

    /** The source's top-level pieces in order: directives, declarations and functions. */
    private static List<Item> items(String source) {
        List<Item> items = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        StringBuilder code = new StringBuilder();
        int depth = 0;
        for (String line : source.replace("\r\n", "\n").split("\n")) {
            int comment = line.indexOf("//");
            String bare = comment < 0 ? line : line.substring(0, comment);
            if (depth == 0 && code.toString().isBlank() && bare.trim().startsWith("#")) {
                items.add(new Item(bare.trim(), line + "\n", bare.trim(), true));
                continue;
            }
            text.append(line).append('\n');
            code.append(bare).append(' ');
            for (char c : bare.toCharArray()) {
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            String end = bare.trim();
            if (depth == 0 && (end.endsWith(";") || end.endsWith("}"))) {
                String flat = code.toString().trim().replaceAll("\\s+", " ");
                items.add(new Item(declared(flat), text.toString(), flat, false));
                text.setLength(0);
                code.setLength(0);
            }
        }
        if (text.length() > 0) items.add(new Item(null, text.toString(), "", false));
        return items;
    }

    /** The name a declaration or function declares. */
    private static String declared(String code) {
        // A layout qualifier's parentheses are not a function's.
        code = code.replaceAll("\\blayout\\s*\\([^)]*\\)", "");
        int brace = code.indexOf('{');
        String head = brace < 0 ? code : code.substring(0, brace);
        if (brace >= 0) {
            // A function is named before its parameters; a struct or block before its brace.
            Matcher call = CALL.matcher(head);
            Matcher block = BLOCK.matcher(code);
            return call.find() ? call.group(1) : block.find() ? block.group(1) : null;
        }
        int paren = head.indexOf('('), equals = head.indexOf('=');
        if (paren >= 0 && (equals < 0 || paren < equals)) {
            // A function declared ahead of its body.
            Matcher call = CALL.matcher(head);
            return call.find() ? call.group(1) : null;
        }
        // A variable is the last word before its initialiser, its array size or the semicolon.
        String plain = head.replaceAll("=.*", "").replaceAll("\\[[^\\]]*\\]", "").replace(";", "");
        Matcher last = LAST.matcher(plain.trim());
        return last.find() ? last.group(1) : null;
    }
}
