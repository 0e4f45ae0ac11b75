package ai.resourcepack.engine.libs.dialogruntime;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chooses between two copies of one of the dialog files ({@link DialogHiddenButton}) by the revision
 * each names, as {@code "rpengine-revision": 2} in JSON or {@code // rpengine-revision: 2} in a shader.
 */
public final class DialogShaderRevision {

    /** The name a file gives its revision under. */
    static final String KEY = "rpengine-revision";

    private static final Pattern REVISION = Pattern.compile(KEY + "\"?\\s*:\\s*(\\d{1,9})");

    private DialogShaderRevision() {
    }

    /**
     * The copy to keep: theirs when it names a newer revision than ours, else ours. A copy naming
     * none counts as older than any.
     */
    public static byte[] pick(final byte[] theirs, final byte[] ours) {
        return revision(theirs) > revision(ours) ? theirs : ours;
    }

    private static int revision(final byte[] file) {
        final Matcher found = REVISION.matcher(new String(file, StandardCharsets.UTF_8));
        return found.find() ? Integer.parseInt(found.group(1)) : -1;
    }
}
