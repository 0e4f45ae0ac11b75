package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.IconInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The icon shortcuts of one set of icons: {@code :name:}, or {@code :namespace:name:} where two
 * packs use the same name, each standing for its icon's glyph.
 */
final class ChatShortcuts {

	/** Group 1 is the namespace, when written; group 2 the name. */
	private static final Pattern TOKEN = Pattern.compile(":(?:([a-z0-9_.-]+):)?([a-z0-9_./-]+):");

	/** Each icon by its name and by its full id; the first icon to use a name keeps it. */
	private final Map<String, IconInfo> icons = new LinkedHashMap<>();

	private ChatShortcuts(List<IconInfo> all) {
		for (IconInfo icon : all) {
			icons.putIfAbsent(icon.name(), icon);
			icons.putIfAbsent(icon.id().toString(), icon);
		}
	}

	static ChatShortcuts of(List<IconInfo> icons) {
		return new ChatShortcuts(icons);
	}

	/** The icon a name or id stands for, or {@code null}. */
	IconInfo get(String name) {
		return icons.get(name);
	}

	/** The shortcut of every allowed icon, each once. */
	List<String> completions(Predicate<IconInfo> allowed) {
		List<String> out = new ArrayList<>();
		for (Map.Entry<String, IconInfo> entry : icons.entrySet()) {
			// Only the name is offered; the full id is there for the rare clash.
			if (entry.getKey().equals(entry.getValue().name()) && allowed.test(entry.getValue())) {
				out.add(entry.getValue().shortcut());
			}
		}
		return out;
	}

	/** Whether the text could hold a shortcut at all: two colons. */
	boolean mightMatch(String text) {
		int first = text == null ? -1 : text.indexOf(':');
		return first >= 0 && text.indexOf(':', first + 1) > first;
	}

	/** The text with every allowed icon's shortcut swapped for its glyph; anything else stays as written. */
	String replace(String text, Predicate<IconInfo> allowed) {
		if (!mightMatch(text)) return text;
		Matcher matched = TOKEN.matcher(text);
		StringBuilder out = new StringBuilder(text.length());
		int copied = 0;
		int at = 0;
		while (matched.find(at)) {
			IconInfo icon = matched.group(1) == null ? null : icons.get(matched.group(1) + ":" + matched.group(2));
			int end = matched.end();
			if (icon == null || !allowed.test(icon)) {
				// Not a namespace after all: the first word alone, as in ":coin:gem:".
				String first = matched.group(1) == null ? matched.group(2) : matched.group(1);
				icon = icons.get(first);
				end = matched.start() + first.length() + 2;
			}
			if (icon == null || !allowed.test(icon)) {
				// Its closing colon may open the next shortcut, as in "12:30:coin:".
				at = matched.start() + 1;
				continue;
			}
			out.append(text, copied, matched.start()).append(icon.character());
			copied = at = end;
		}
		return out.append(text, copied, text.length()).toString();
	}
}
