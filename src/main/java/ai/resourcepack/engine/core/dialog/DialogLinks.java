package ai.resourcepack.engine.core.dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The commands a dialog runs: its buttons' {@code run_command} and {@code dynamic/run_command}
 * actions, and the run-command clicks in its text.
 */
public final class DialogLinks {

    /** A macro of a dynamic command's template, filled from the dialog's inputs. */
    private static final Pattern MACRO = Pattern.compile("\\$\\(\\w+\\)");

    private DialogLinks() {}

    /**
     * Whether something in the dialog runs the command. Either may start with a slash; a dynamic
     * command's macros stand for any text.
     */
    public static boolean runsCommand(String json, String command) {
        if (json == null || command == null) return false;
        try {
            return runs(JsonParser.parseString(json), plain(command));
        } catch (JsonParseException e) {
            return false;
        }
    }

    private static boolean runs(JsonElement element, String command) {
        if (element.isJsonArray()) {
            for (JsonElement part : element.getAsJsonArray()) {
                if (runs(part, command)) return true;
            }
            return false;
        }
        if (!element.isJsonObject()) return false;
        JsonObject object = element.getAsJsonObject();
        // A button's action names its kind under type, a click in text under action.
        String kind = text(object, "type") != null ? text(object, "type") : text(object, "action");
        if (kind != null) {
            kind = kind.startsWith("minecraft:") ? kind.substring(10) : kind;
            if (kind.equals("run_command") && command.equals(plain(text(object, "command")))) return true;
            if (kind.equals("dynamic/run_command") && text(object, "template") != null
                    && template(plain(text(object, "template"))).matcher(command).matches()) return true;
        }
        for (Map.Entry<String, JsonElement> part : object.entrySet()) {
            if (runs(part.getValue(), command)) return true;
        }
        return false;
    }

    /** The template as a pattern: its text as written, each macro any text. */
    private static Pattern template(String template) {
        StringBuilder pattern = new StringBuilder();
        Matcher macro = MACRO.matcher(template);
        int at = 0;
        while (macro.find()) {
            pattern.append(Pattern.quote(template.substring(at, macro.start()))).append(".*");
            at = macro.end();
        }
        return Pattern.compile(pattern.append(Pattern.quote(template.substring(at))).toString(), Pattern.DOTALL);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** The command without its slash. */
    private static String plain(String command) {
        if (command == null) return "";
        String trimmed = command.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }
}
