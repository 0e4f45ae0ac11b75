package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Tab completions: the options that start with what has been typed, case ignored. */
final class Completions {
    private Completions() {}

    /** The options that start with {@code typed}, in their own order; all of them for an empty word. */
    static List<String> matching(String typed, Collection<String> options) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(option);
        }
        return out;
    }

    static List<String> matching(String typed, String... options) {
        return matching(typed, Arrays.asList(options));
    }

    /** The ids, written {@code namespace:path}, that start with {@code typed}. */
    static List<String> matchingIds(String typed, Collection<ContentId> ids) {
        List<String> written = new ArrayList<>();
        for (ContentId id : ids) written.add(id.toString());
        return matching(typed, written);
    }
}
