package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Drop tables, as the engine reads them. Pure Java: the table is data, and turning it into items
 * is arithmetic.
 *
 * <p>A table is a list of lines. An unweighted table drops each line on its own chance. A
 * weighted table (one with TotalItems, MinItems or MaxItems) makes a number of picks, and each
 * pick lands on a line with probability proportional to its chance: weights of 1 and 10 land
 * 1-in-11.
 *
 * <p>Lines referencing another table reuse that table's whole logic: its conditions, its counts,
 * its nested references, up to a fixed depth.
 */
public final class MobLoot {

    private MobLoot() {
    }

    public enum Kind { ITEM, EXP, TABLE, COMMAND, NOTHING }

    /** One line of a table, read once into fields. */
    public static final class Line {
        public final Kind kind;
        /** Item id, table id (possibly written bare), command text, or "exp"/"nothing". */
        public final String what;
        public final int min;
        /** Max, or for a table reference the most times to roll it. */
        public final int max;
        /**
         * The line's chance when its table is unweighted, or its weight in a weighted pick; 1 when
         * unset.
         */
        public final double third;

        Line(Kind kind, String what, int min, int max, double third) {
            this.kind = kind;
            this.what = what;
            // Counts are clamped to 0..1,000,000, and max is raised to min: min 5 with max 2
            // becomes 5..5.
            this.min = Math.max(0, Math.min(min, 1_000_000));
            this.max = Math.max(this.min, Math.min(max, 1_000_000));
            // A negative chance becomes 0, which never drops and carries no weight. NaN or
            // infinite becomes 1.
            this.third = Double.isFinite(third) ? Math.max(0, third) : 1;
        }

        @Override
        public String toString() {
            return kind + " " + what + " " + min + "-" + max + " " + third;
        }
    }

    /** One drop table: its picks and whether those picks are weighted. */
    public static final class Table {
        public final ContentId id;
        /**
         * total, minItems and maxItems are -1 when unset.
         */
        final int total;
        final int minItems;
        final int maxItems;
        final List<String> conditions;
        final List<Line> lines;

        Table(ContentId id, int total, int minItems, int maxItems,
              List<String> conditions, List<Line> lines) {
            this.id = id;
            this.total = total;
            this.minItems = minItems;
            this.maxItems = maxItems;
            this.conditions = List.copyOf(conditions);
            this.lines = List.copyOf(lines);
        }

        /** Whether this table rolls weighted lines instead of dropping each line per its chance. */
        boolean weighted() {
            // Any count set, including 0, makes the table weighted; TotalItems 0 rolls no picks.
            return total >= 0 || minItems >= 0 || maxItems >= 0;
        }
    }

    /** What one death rolled up: items as engine ids, experience, and commands to run. */
    public static final class Loot {
        public final List<Map.Entry<String, Integer>> items = new ArrayList<>();
        public int xp;
        public final List<String> commands = new ArrayList<>();
        /** How many table rolls this death has made so far, across every depth. */
        int tableRolls;
    }

    // ------------------------------------------------------------------------------------
    // reading
    // ------------------------------------------------------------------------------------

    /**
     * Reads one drop line, written either as a mapping or as a string. Both mean "what, how many,
     * how likely" and nothing more.
     */
    public static Optional<Line> line(Object entry, List<String> problems) {
        // A list is refused here rather than read as several drops.
        if (entry == null || entry instanceof List) {
            problems.add("A drop is empty or a list, so it drops nothing.");
            return Optional.empty();
        }
        if (entry instanceof Map) {
            return mapLine(DefinitionNode.of((Map) entry), problems);
        }
        // Anything that is not a map, such as a number, is read as short-form text.
        return stringLine(entry.toString().trim(), problems);
    }

    /** The long form: a small mapping with Item, Table, Command or Exp, plus Amount and Chance. */
    private static Optional<Line> mapLine(DefinitionNode drop, List<String> problems) {
        // chance wins over weight when both are written.
        double third = drop.decimal("chance").orElse(drop.decimal("weight").orElse(1d));
        Optional<String> table = drop.string("table").or(() -> drop.string("droptable"));
        // Keys are tried in the order table, command, exp, item. The first one present decides the
        // kind, and the rest are ignored.
        if (table.isPresent()) {
            // Here amount is a plain roll count, so min and max are equal.
            int rolls = drop.integer("amount").orElse(1);
            return Optional.of(new Line(Kind.TABLE, table.get().trim(), rolls, rolls, third));
        }
        Optional<String> command = drop.string("command");
        if (command.isPresent()) {
            return Optional.of(new Line(Kind.COMMAND, command.get().trim(), 1, 1, third));
        }
        if (drop.has("exp") || drop.has("xp")) {
            // exp wins over xp; a range such as "5to10" gives 5..10.
            var range = range(drop.string(drop.has("exp") ? "exp" : "xp").orElse("0"));
            if (range == null) {
                problems.add("A drop's exp is not a number or a range like 5to10.");
                return Optional.empty();
            }
            return Optional.of(new Line(Kind.EXP, "exp", range[0], range[1], third));
        }
        Optional<String> item = drop.string("item");
        if (item.isEmpty() || item.get().isBlank()) {
            problems.add("A drop has no item:, so it drops nothing.");
            return Optional.empty();
        }
        int min = drop.integer("min").orElse(1);
        int max = drop.integer("max").orElse(min);
        // A range written in one key is read the way the string form reads one.
        Optional<String> amount = drop.string("amount");
        // A written max still caps the range: amount "2to5" with max 3 gives 2..3. An unreadable
        // amount leaves min and max as read above.
        if (amount.isPresent() && !drop.has("min")) {
            int[] range = range(amount.get());
            if (range != null) {
                min = range[0];
                max = drop.integer("max").orElse(range[1]);
            }
        }
        return Optional.of(new Line(Kind.ITEM, item.get().trim(), min, max, third));
    }

    /**
     * The short form: {@code item amount chance}, {@code droptable table rolls chance},
     * {@code command{c="..."} times chance}, {@code exp 10to20 chance}, {@code nothing}.
     */
    private static Optional<Line> stringLine(String text, List<String> problems) {
        if (text.isEmpty()) {
            problems.add("A drop is empty.");
            return Optional.empty();
        }
        // A head with {...} before the first space runs up to its closing }, spaces included.
        String head;
        String rest;
        int brace = text.indexOf('{');
        int space = text.indexOf(' ');
        // Only a { after the first character and before the first space starts a braced head.
        if (brace > 0 && (space < 0 || brace < space)) {
            int close = closing(text, brace);
            if (close < 0) {
                problems.add("A drop's { has no }: " + text);
                return Optional.empty();
            }
            head = text.substring(0, close + 1);
            rest = text.substring(close + 1).trim();
        } else {
            head = space < 0 ? text : text.substring(0, space);
            rest = space < 0 ? "" : text.substring(space + 1).trim();
        }
        String[] more = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        String name = head.toLowerCase(Locale.ROOT);
        // The keyword is matched without its {...} part. An item keeps head as written, case and
        // braces included.
        String bare = name.contains("{") ? name.substring(0, name.indexOf('{')) : name;
        switch (bare) {
            case "nothing", "none" -> {
                // Nothing's amount is never used, but in a weighted table its chance is still a
                // weight, so a nothing line can take a pick.
                var range = more.length > 0 ? range(more[0]) : new int[] {1, 1};
                return Optional.of(new Line(Kind.NOTHING, "nothing",
                        range == null ? 1 : range[0], range == null ? 1 : range[1],
                        third(more, 1, problems, text)));
            }
            case "exp", "experience", "xp" -> {
                var range = more.length > 0 ? range(more[0]) : null;
                if (range == null) {
                    problems.add("exp needs an amount, like exp 10to20: " + text);
                    return Optional.empty();
                }
                return Optional.of(new Line(Kind.EXP, "exp", range[0], range[1],
                        third(more, 1, problems, text)));
            }
            case "droptable", "table", "dt" -> {
                if (more.length == 0) {
                    problems.add("droptable needs a table's name: " + text);
                    return Optional.empty();
                }
                // In "droptable name rolls chance", an unreadable roll count falls back to 1..1
                // without a problem.
                var range = more.length > 1 ? range(more[1]) : new int[] {1, 1};
                return Optional.of(new Line(Kind.TABLE, more[0], range == null ? 1 : range[0],
                        range == null ? 1 : range[1], third(more, 2, problems, text)));
            }
            case "command", "cmd", "consolecommand" -> {
                String command = argument(head, "c", "cmd", "command");
                if (command == null || command.isBlank()) {
                    problems.add("A command drop needs c=\"...\": " + text);
                    return Optional.empty();
                }
                var range = more.length > 0 ? range(more[0]) : new int[] {1, 1};
                return Optional.of(new Line(Kind.COMMAND, command,
                        range == null ? 1 : range[0], range == null ? 1 : range[1],
                        third(more, 1, problems, text)));
            }
            default -> { /* a bare item: the first word is the engine id, the rest the amounts */ }
        }
        // An item. "itemsadder:emerald 1to3 0.5" is the engine id, an amount, a chance.
        var range = more.length > 0 ? range(more[0]) : new int[] {1, 1};
        if (range == null) {
            problems.add("The amount in \"" + text + "\" is not a number or a range like 1to3.");
            return Optional.empty();
        }
        return Optional.of(new Line(Kind.ITEM, head, range[0], range[1],
                third(more, 1, problems, text)));
    }

    private static double third(String[] more, int at, List<String> problems, String text) {
        if (more.length <= at) {
            return 1;
        }
        try {
            // "NaN" and "Infinity" parse here; the Line constructor turns either into 1.
            return Double.parseDouble(more[at]);
        } catch (NumberFormatException e) {
            problems.add("The chance in \"" + text + "\" is not a number; it always drops.");
            return 1;
        }
    }

    /** Finds the } that closes the brace at {@code open}, skipping quoted text. */
    private static int closing(String text, int open) {
        boolean quoted = false;
        // Each " toggles quoting, so a } inside a quoted pair does not close the head.
        for (int i = open + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '}' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** Pulls a named argument out of a head like {@code command{c="say hi; time set day"}}. */
    private static String argument(String head, String... keys) {
        int open = head.indexOf('{');
        // The head ends with its closing }, so this is the text between the braces. A bare command
        // head holds no =, so nothing matches and null comes back.
        String body = head.substring(open + 1, head.length() - 1);
        // Split on ; outside quotes, so a quoted ; does not end the argument early.
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : body.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                // Quote marks are dropped: c="say hi; time set day" yields say hi; time set day.
                current.append(c);
            }
        }
        parts.add(current.toString());
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            for (String wanted : keys) {
                if (key.equals(wanted)) {
                    // The first part whose key matches any wanted key wins.
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /** "5" is 5..5, "5to10" and "5-10" are 5..10. Returns null when no number is there at all. */
    static int[] range(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim().toLowerCase(Locale.ROOT);
        try {
            int to = text.indexOf("to");
            // The dash is searched from index 1 so that a leading minus is a sign: "-5" is -5..-5,
            // and "-3-5" is -3..5. "to" wins over a dash.
            int dash = text.indexOf('-', 1);
            if (to > 0 || dash > 0) {
                int cut = to > 0 ? to : dash;
                // Decimals round, so "2.5" reads as 3. Reversed ends are swapped, so "10-5" is
                // 5..10.
                int a = (int) Math.round(Double.parseDouble(text.substring(0, cut).trim()));
                int b = (int) Math.round(Double.parseDouble(text.substring(cut + (to > 0 ? 2 : 1)).trim()));
                return new int[] {Math.min(a, b), Math.max(a, b)};
            }
            int value = (int) Math.round(Double.parseDouble(text));
            return new int[] {value, value};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------
    // tables
    // ------------------------------------------------------------------------------------

    /** The loaded tables, plus what was wrong with the ones that did not load. */
    public static final class Tables {
        private final Map<ContentId, Table> tables;
        private final List<Diagnostic> diagnostics;

        Tables(Map<ContentId, Table> tables, List<Diagnostic> diagnostics) {
            this.tables = Map.copyOf(tables);
            this.diagnostics = List.copyOf(diagnostics);
        }

        public Map<ContentId, Table> tables() {
            return tables;
        }

        public List<Diagnostic> diagnostics() {
            return diagnostics;
        }
    }

    public static Tables tables(LoadReport loaded) {
        Map<ContentId, Table> tables = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        if (loaded != null) {
            for (ContentDefinition definition : loaded.definitions(ContentKind.DROP_TABLE)) {
                // A later definition with the same id replaces an earlier one.
                table(definition.id(), definition.body().values(), definition.origin(), diagnostics)
                        .ifPresent(t -> tables.put(t.id, t));
            }
        }
        return new Tables(tables, diagnostics);
    }

    /** Reads one table body. */
    static Optional<Table> table(ContentId id, Map<String, Object> body, String origin,
                                 List<Diagnostic> diagnostics) {
        Map<String, Object> keys = new HashMap<>();
        // Keys compare lowercased with - and _ removed, so Total-Items and total_items both read
        // as totalitems.
        body.forEach((key, value) -> keys.put(
                key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", ""), value));
        String where = id.path();
        Object drops = keys.get("drops");
        if (!(drops instanceof List<?>)) {
            diagnostics.add(Diagnostic.warning(origin, where, "A drop table with no Drops: list drops nothing."));
            return Optional.empty();
        }
        List<Line> lines = new ArrayList<>();
        List<?> list = (List<?>) drops;
        for (int i = 0; i < list.size(); i++) {
            List<String> problems = new ArrayList<>();
            Optional<Line> line = line(list.get(i), problems);
            for (String problem : problems) {
                // Drops are numbered from 1 in diagnostics.
                diagnostics.add(Diagnostic.warning(origin, where + ".Drops[" + (i + 1) + "]", problem));
            }
            line.ifPresent(lines::add);
        }
        // Unset or unreadable counts are -1, which leaves that count unused.
        int total = count(keys.get("totalitems"), origin, where, "TotalItems", diagnostics);
        int min = count(keys.get("minitems"), origin, where, "MinItems", diagnostics);
        int max = count(keys.get("maxitems"), origin, where, "MaxItems", diagnostics);
        // MinItems alone means exactly that many picks. MaxItems alone means 0 to that many:
        // MaxItems 3 gives 0..3.
        if (min >= 0 && max < 0) {
            max = min;
        }
        if (max >= 0 && min < 0) {
            min = 0;
        }
        List<String> conditions = new ArrayList<>();
        Object written = keys.get("conditions");
        if (written instanceof List<?>) {
            for (Object condition : (List<?>) written) {
                if (condition != null) {
                    conditions.add(condition.toString());
                }
            }
        }
        // Trigger conditions are kept alongside the rest, marked with a leading ~.
        Object onKiller = keys.get("triggerconditions");
        if (onKiller instanceof List<?>) {
            for (Object condition : (List<?>) onKiller) {
                if (condition != null) {
                    // The ~ lets the condition predicate tell trigger conditions from the rest,
                    // since it sees only their text.
                    conditions.add("~" + condition.toString().trim());
                }
            }
        }
        // Reversed MinItems and MaxItems are swapped rather than rejected.
        return Optional.of(new Table(id, total, Math.min(min, max), Math.max(min, max), conditions, lines));
    }

    private static int count(Object raw, String origin, String where, String key,
                             List<Diagnostic> diagnostics) {
        if (raw == null) {
            return -1;
        }
        try {
            // Counts round and clamp to 0..MAX_PICKS: "100" reads as 64, and "-2" as 0.
            return Math.max(0, Math.min(MAX_PICKS,
                    (int) Math.round(Double.parseDouble(raw.toString().trim()))));
        } catch (NumberFormatException e) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    key + ": " + raw + " is not a number."));
            return -1;
        }
    }

    // ------------------------------------------------------------------------------------
    // rolling
    // ------------------------------------------------------------------------------------

    static final int MAX_DEPTH = 8;
    /**
     * Caps the picks of one weighted roll. Counts are also clamped to it when read.
     */
    static final int MAX_PICKS = 64;
    /** Caps the table rolls of one death, summed over every nested reference. */
    static final int MAX_TABLE_ROLLS = MAX_PICKS * MAX_DEPTH;

    /**
     * Rolls a list of lines into the death's drops. Table conditions are judged by the given
     * predicate over their text.
     */
    public static Loot roll(List<Line> lines, Map<ContentId, Table> tables, ContentId from,
                            Predicate<String> passes, Random random) {
        Loot loot = new Loot();
        rollEach(lines, tables, from, passes, random, loot, 0);
        return loot;
    }

    private static void rollEach(List<Line> lines, Map<ContentId, Table> tables, ContentId from,
                                 Predicate<String> passes, Random random,
                                 Loot loot, int depth) {
        for (Line line : lines) {
            // A chance of 1 or more draws no random number. A chance of 0.25 passes when the draw
            // is below 0.25, and 0 never passes.
            if (line.third < 1d && random.nextDouble() >= line.third) {
                continue;
            }
            apply(line, tables, from, passes, random, loot, depth);
        }
    }

    private static void apply(Line line, Map<ContentId, Table> tables, ContentId from,
                              Predicate<String> passes, Random random,
                              Loot loot, int depth) {
        // The amount is uniform over min..max inclusive: 1..3 draws nextInt(3), giving 1, 2 or 3.
        int amount = line.min + (line.max > line.min ? random.nextInt(line.max - line.min + 1) : 0);
        switch (line.kind) {
            case ITEM -> {
                // An amount of 0 adds no item entry.
                if (amount > 0) {
                    loot.items.add(Map.entry(line.what, amount));
                }
            }
            case EXP -> loot.xp += amount;
            case COMMAND -> {
                // A command line runs at most 16 times per roll.
                for (int i = 0; i < Math.min(amount, 16); i++) {
                    loot.commands.add(line.what);
                }
            }
            case TABLE -> {
                // Each nested table adds one to depth, so at most MAX_DEPTH levels are rolled. A
                // table that references itself stops there instead of looping. All references in
                // one death share at most MAX_TABLE_ROLLS table rolls.
                if (depth >= MAX_DEPTH) {
                    return;
                }
                // An unknown table is skipped without a diagnostic.
                Table table = find(line.what, from, tables);
                if (table != null) {
                    // A table reference rolls at least once, even with amount 0, and at most 16
                    // times.
                    for (int i = 0; i < Math.min(Math.max(1, amount), 16); i++) {
                        if (loot.tableRolls++ >= MAX_TABLE_ROLLS) {
                            return;
                        }
                        rollTable(table, tables, from, passes, random, loot, depth + 1);
                    }
                }
            }
            case NOTHING -> { }
        }
    }

    /** Rolls one table once: its conditions, then its weighted picks or each line on its chance. */
    static void rollTable(Table table, Map<ContentId, Table> tables, ContentId from,
                          Predicate<String> passes, Random random,
                          Loot loot, int depth) {
        // All conditions must pass. The first failure stops this roll before any draw.
        for (String condition : table.conditions) {
            if (!passes.test(condition)) {
                return;
            }
        }
        if (!table.weighted()) {
            rollEach(table.lines, tables, from, passes, random, loot, depth);
            return;
        }
        // Each pick lands on one line, in proportion to its chance.
        int picks = table.total >= 0 ? table.total
                : table.minItems + (table.maxItems > table.minItems
                ? random.nextInt(table.maxItems - table.minItems + 1) : 0);
        double sum = 0;
        for (Line line : table.lines) {
            sum += line.third;
        }
        // This also covers an empty table, so the fallback below always has a last line.
        if (sum <= 0) {
            return;
        }
        for (int i = 0; i < Math.min(picks, MAX_PICKS); i++) {
            double r = random.nextDouble() * sum;
            // A fallback in case rounding leaves r at or above zero after every line.
            Line picked = table.lines.get(table.lines.size() - 1);
            for (Line line : table.lines) {
                r -= line.third;
                // Weights 1 and 10 give a sum of 11; a draw below 1 picks the first line, 1 time
                // in 11.
                if (r < 0) {
                    picked = line;
                    break;
                }
            }
            // Picks roll at this table's depth; only a table reference goes one level deeper.
            apply(picked, tables, from, passes, random, loot, depth);
        }
    }

    /**
     * A reference with a namespace is taken as written. A bare one looks first in the same
     * namespace as {@code from}, then falls back to the table with that path and the smallest id.
     */
    static Table find(String name, ContentId from, Map<ContentId, Table> tables) {
        String written = name.trim().toLowerCase(Locale.ROOT);
        // A colon at index 0 is not a namespace, so such a name is handled as bare.
        if (written.indexOf(':') > 0) {
            return ContentId.parse(written).map(tables::get).orElse(null);
        }
        if (from != null) {
            Optional<ContentId> own = ContentId.of(from.namespace(), written);
            if (own.isPresent() && tables.containsKey(own.get())) {
                return tables.get(own.get());
            }
        }
        // Ties on path go to the smallest id, so the choice does not depend on map order.
        return tables.values().stream()
                .filter(t -> t.id.path().equals(written))
                .min((a, b) -> a.id.compareTo(b.id))
                .orElse(null);
    }
}
