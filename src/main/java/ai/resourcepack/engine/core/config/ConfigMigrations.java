package ai.resourcepack.engine.core.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Updates an existing config.yml with the keys later versions added, by
 * editing its text so the owner's values and comments stay as they were.
 *
 * Each migration is a text-in, text-out change behind a version number, and
 * the file records the last version it has had.
 *
 * Before the file is written it is copied to a .bak beside it, named after
 * the version it had.
 */
public final class ConfigMigrations {

    /**
     * One migration's change: the current text, and that text parsed as YAML,
     * in; the changed text out.
     */
    @FunctionalInterface
    public interface Edit {
        /**
         * original is the text passed in, parsed, not the file as read from disk. It already holds
         * what earlier migrations added.
         */
        String apply(String text, YamlConfiguration original);
    }

    /** A numbered change to the file, with the summary told to the owner. */
    public record Migration(int version, String summary, Edit edit) {
    }

    /**
     * Applied in this order; each runs when the file's version is below its
     * own.
     */
    static final List<Migration> MIGRATIONS = List.of(
        new Migration(1,
            "added host.mode, which chooses how players download packs",
            ConfigMigrations::hostMode),
        new Migration(2,
            "added shaders.merge, which combines RP Engine's text shader with"
                + " another plugin's, and shaders.notify-players",
            ConfigMigrations::shaderMerge),
        new Migration(3,
            "added chat.text-effects, which lets players with a permission use"
                + " <fx:name> in chat",
            ConfigMigrations::chatTextEffects),
        new Migration(4,
            "added vfx.max-sprites, how many VFX sprites may be alive at once",
            ConfigMigrations::vfxMaxSprites),
        new Migration(5,
            "added host.fallback-on-download-failure, which serves a player"
                + " this server's own copy when the pack host fails them",
            ConfigMigrations::hostFallback),
        new Migration(6,
            "added send:, which chooses when players are sent the packs"
                + " (before-join, on-join, on-reload, delay)",
            ConfigMigrations::send),
        new Migration(7,
            "added pack.packsquash, which runs each pack through PackSquash"
                + " for a smaller download",
            ConfigMigrations::packSquash),
        new Migration(8,
            "added pack.merge, which builds other plugins' resource packs into"
                + " RP Engine's",
            ConfigMigrations::packMerge),
        new Migration(9,
            "added proxy.enabled, which hands players' packs to RPE Proxy on a"
                + " Velocity proxy",
            ConfigMigrations::proxy),
        new Migration(10,
            "added models.protection-check, which asks protection plugins"
                + " before a model is placed or broken",
            ConfigMigrations::protectionCheck));

    /** The key that holds the file's version. */
    private static final String VERSION_KEY = "config-version";

    public static int latest() {
        // The last entry is taken as the newest, so MIGRATIONS must stay in ascending version
        // order.
        return MIGRATIONS.get(MIGRATIONS.size() - 1).version();
    }

    private ConfigMigrations() {
    }

    /**
     * Migrate the file on disk in place, backing it up first. Returns how
     * many migrations applied (0 when it was already current or there is no
     * file).
     */
    public static int run(Path file, java.util.function.Consumer<String> say) throws IOException {
        // A missing file, or a directory, is left as it is and nothing is written.
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        String before = Files.readString(file, StandardCharsets.UTF_8);
        // Invalid YAML throws IllegalArgumentException here, before anything on disk is touched.
        Result result = migrate(before);
        if (result.applied().isEmpty()) {
            return 0;
        }
        // A config.yml at version 3 is backed up to config.yml.v3.bak, and one with no version to
        // config.yml.v0.bak.
        Path backup = file.resolveSibling(file.getFileName() + ".v" + result.from() + ".bak");
        // REPLACE_EXISTING lets a later run from the same version overwrite an earlier backup. The
        // copy is made before the write, so the old text exists on disk before it is replaced.
        Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(file, result.text(), StandardCharsets.UTF_8);
        // The owner is told only after the write has returned.
        for (Migration migration : result.applied()) {
            say.accept("config.yml: " + migration.summary() + ".");
        }
        say.accept("config.yml updated from version " + result.from() + " to "
            + result.to() + ". The old file is " + backup.getFileName() + ".");
        return result.applied().size();
    }

    /**
     * to is the last version applied. When nothing applied, applied is empty, from equals to, and
     * text is the input unchanged.
     */
    public record Result(String text, int from, int to, List<Migration> applied) {
    }

    /**
     * The change itself, with no file involved. The text keeps its CRLF line
     * endings when it had them.
     */
    public static Result migrate(String text) {
        int from = versionOf(text);
        // Edits and regexes work on LF only. The file's CRLF endings are put back after the last
        // edit.
        String current = text.replace("\r\n", "\n");
        List<Migration> applied = new ArrayList<>();
        for (Migration migration : MIGRATIONS) {
            // Migrations at or below the file's version are skipped, so a version above latest()
            // applies none.
            if (migration.version() <= from) {
                continue;
            }
            // Each edit gets the text as earlier migrations left it, parsed again, so its
            // contains() check sees keys they added. Migration 5, for example, finds the host:
            // section that migration 1 may have appended.
            String edited = migration.edit().apply(current, parse(current));
            if (!edited.equals(current)) applied.add(migration);
            current = edited;
        }
        if (applied.isEmpty()) {
            // Nothing changed, so the input is returned byte for byte, CRLF included, with to equal
            // to from.
            return new Result(text, from, from, applied);
        }
        // Every migration above the file's version was checked, so the file is now at latest().
        int to = latest();
        current = withVersion(current, to);
        // One CRLF anywhere in the input makes every line ending CRLF in the output, so a file
        // with mixed endings comes out all CRLF.
        if (text.contains("\r\n")) {
            current = current.replace("\n", "\r\n");
        }
        return new Result(current, from, to, applied);
    }

    /**
     * The version a file says it is. A missing or non-numeric value reads
     * as 0.
     */
    static int versionOf(String text) {
        return parse(text).getInt(VERSION_KEY, 0);
    }

    /** The text, parsed as YAML, or the reason it is not. */
    private static YamlConfiguration parse(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
            return yaml;
        } catch (InvalidConfigurationException e) {
            // This is unchecked, so it passes out of migrate and run to their callers.
            throw new IllegalArgumentException("config.yml is not valid YAML", e);
        }
    }

    /**
     * Only a line at column 0 matches, so a nested config-version is left alone. The newline is
     * optional for a final line without one.
     */
    private static final Pattern VERSION_LINE =
        Pattern.compile("(?m)^" + VERSION_KEY + ":[^\\n]*\\n?");

    /** The public address old files carried by default. */
    static final String OLD_DEFAULT_ADDRESS = "http://127.0.0.1:8181";
    /** The comment old files wrote above host.enabled. */
    private static final String OLD_ENABLED_COMMENT = "  # Set false if you host the built zips yourself (a CDN, a web server) and\n"
        + "  # only want the plugin to build them.\n";

    /** Stamp the version, creating the line where the file has none. */
    private static String withVersion(String text, int version) {
        String line = VERSION_KEY + ": " + version + "\n";
        Matcher existing = VERSION_LINE.matcher(text);
        if (existing.find()) {
            // The match consumed the newline, and the replacement supplies one.
            return existing.replaceFirst(Matcher.quoteReplacement(line));
        }
        // No line yet: put it after the opening comments, before the first
        // key.
        String[] lines = text.split("\n", -1);
        int at = 0;
        // Only column-0 comments and blank lines count as the opening. A file of nothing else gets
        // the version line at its end.
        while (at < lines.length && (lines[at].startsWith("#") || lines[at].isBlank())) {
            at++;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < at; i++) {
            out.append(lines[i]).append('\n');
        }
        // The trailing blank line separates the version from the first key.
        out.append("# Which of RP Engine's config updates this file has had. The plugin\n")
            .append("# sets it; leave it alone.\n").append(line).append('\n');
        // split with -1 keeps the trailing empty string, so a final newline survives. No newline
        // is added after the last piece.
        for (int i = at; i < lines.length; i++) {
            out.append(lines[i]);
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------
    // 1: host.mode

    /**
     * Adds host.mode, chosen from the old settings: none when host.enabled
     * was false, own-port when a public address other than the old default
     * was set, upload otherwise. The old enabled key goes.
     */
    static String hostMode(String text, YamlConfiguration parsed) {
        // Returning the text untouched when the key exists makes each edit safe to run on a file
        // that already has it.
        if (parsed.contains("host.mode")) {
            return text;
        }
        String mode;
        // A missing host.enabled reads as true, so only an explicit false gives none.
        if (!parsed.getBoolean("host.enabled", true)) {
            mode = "none";
        } else {
            String address = parsed.getString("host.public-address");
            // No public-address, or the old default one, counts as not self-hosted.
            mode = address == null || address.equals(OLD_DEFAULT_ADDRESS) ? "upload" : "own-port";
        }

        String block = String.join("\n",
            "# How players download the packs this server builds:",
            "#   upload     uploaded to Example Labs' free pack host, which",
            "#              players download from. Nothing to open or set up.",
            "#   same-port  served by this server on its Minecraft port. Not",
            "#              behind a proxy (Velocity, BungeeCord).",
            "#   own-port   served by this server on the port and address below,",
            "#              which you open and set yourself.",
            "#   none       built into the output folder, not served.",
            "# https://docs.example/rp-engine/config#serving-the-pack",
            "mode: " + mode);

        // No host: section: append one.
        Matcher host = Pattern.compile("(?m)^host:[ \\t]*(#[^\\n]*)?$").matcher(text);
        if (!host.find()) {
            String section = "\nhost:\n" + indent(block, "  ") + "\n";
            // With a trailing newline the leading one is dropped, so no blank line is added.
            // Without one, it ends the last line.
            return text.endsWith("\n") ? text + section.substring(1) : text + section;
        }

        // The mode goes first in the section.
        String indent = childIndent(text, host.end());
        String head = text.substring(0, host.end());
        // Drops the header's own newline, because one is put back between head and the block.
        String rest = text.startsWith("\n", host.end()) ? text.substring(host.end() + 1) : text.substring(host.end());
        // The section ends at the next line starting at column 0 with neither whitespace nor '#'.
        // Top-level comments before the next key therefore stay in the section.
        Matcher next = Pattern.compile("(?m)^[^\\s#]").matcher(rest);
        int end = next.find() ? next.start() : rest.length();
        String section = rest.substring(0, end);
        // The enabled key goes too, and with it the comment that described it.
        section = section.replace(OLD_ENABLED_COMMENT.replace("  ", indent) + indent + "enabled: true\n", "");
        // Removes the first remaining enabled line at exactly this indent, true or false; false
        // has already become mode none. Deeper keys named enabled do not match, because the indent
        // must be followed directly by the key.
        section = section.replaceFirst(
            "(?m)^" + Pattern.quote(indent) + "enabled:[ \\t]*(true|false)[ \\t]*(\\n|$)", "");
        // head ends at the header, before its newline. The mode block goes first, and the rest of
        // the section follows unchanged.
        return head + "\n" + indent(block, indent) + "\n" + section + rest.substring(end);
    }

    // ---------------------------------------------------------------------
    // 2: shaders.merge

    /**
     * Appends a shaders: section with merge and notify-players on.
     */
    static String shaderMerge(String text, YamlConfiguration parsed) {
        // Any top-level shaders key, whatever its value, skips this migration.
        if (parsed.contains("shaders")) {
            return text;
        }
        String section = String.join("\n",
            "",
            "# Another plugin's pack can replace the same core shader as one of RP Engine's",
            "# (BetterHud and Studio's HUD shader objects both replace the text shader), and",
            "# a player's game keeps only one of the two: the one higher in their list.",
            "# With merge on, RP Engine combines its text shader with the other plugin's so",
            "# both draw, inside its own pack. The console says what was combined, and",
            "# anything that could not be, and why.",
            "# https://docs.example/rp-engine/config#other-plugins-shaders",
            "shaders:",
            "  merge: true",
            "  # Also say it in chat to players with rpengine.shaders.notify (ops), when it",
            "  # happens and when they join. False keeps it to the console.",
            "  notify-players: true",
            "");
        // The section begins with an empty line, so a blank line always separates it from what
        // came before, even in an empty file.
        return (text.endsWith("\n") || text.isEmpty() ? text : text + "\n") + section;
    }

    // ---------------------------------------------------------------------
    // 3: chat.text-effects

    /**
     * Adds chat.text-effects, on, which lets players with a permission use
     * <fx:name> in chat.
     */
    static String chatTextEffects(String text, YamlConfiguration parsed) {
        if (parsed.contains("chat.text-effects")) {
            return text;
        }
        String block = String.join("\n",
            "# Typing <fx:fire>hello</fx> in chat draws \"hello\" in the Text Effect called",
            "# \"fire\", for anybody with rpengine.chat.effects.all (every effect) or",
            "# rpengine.chat.effects.<name> (that one). A tag somebody may not use stays as",
            "# typed. https://docs.example/rp-engine/text-effects",
            "text-effects: true");

        Matcher chat = Pattern.compile("(?m)^chat:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!chat.find()) {
            // No chat: section at all: add one.
            String section = "\nchat:\n" + indent(block, "  ") + "\n";
            // An empty text gets the section with no leading blank line.
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, chat.end());
        String rest = text.startsWith("\n", chat.end()) ? text.substring(chat.end() + 1) : text.substring(chat.end());
        return text.substring(0, chat.end()) + "\n" + indent(block, indent) + "\n" + rest;
    }

    // ---------------------------------------------------------------------
    // 4: vfx.max-sprites

    /**
     * Adds vfx.max-sprites, how many VFX sprites may be alive at once across
     * the server, at 4000.
     */
    static String vfxMaxSprites(String text, YamlConfiguration parsed) {
        if (parsed.contains("vfx.max-sprites")) {
            return text;
        }
        String block = String.join("\n",
            "# Every sprite of a VFX is a display entity, and this is how many may be",
            "# alive at once across the whole server. When a new effect would go over it,",
            "# the oldest effects playing end to make room, so a cast always plays. One",
            "# big effect is a couple of hundred. 0 for no limit.",
            "# https://docs.example/rp-engine/vfx",
            "max-sprites: 4000");

        Matcher vfx = Pattern.compile("(?m)^vfx:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!vfx.find()) {
            // No vfx: section at all: add one.
            String section = "\nvfx:\n" + indent(block, "  ") + "\n";
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, vfx.end());
        String rest = text.startsWith("\n", vfx.end()) ? text.substring(vfx.end() + 1) : text.substring(vfx.end());
        return text.substring(0, vfx.end()) + "\n" + indent(block, indent) + "\n" + rest;
    }

    // ---------------------------------------------------------------------
    // 5: host.fallback-on-download-failure

    /**
     * Adds host.fallback-on-download-failure, off, at the top of the host:
     * section.
     */
    static String hostFallback(String text, YamlConfiguration parsed) {
        if (parsed.contains("host.fallback-on-download-failure")) {
            return text;
        }
        String block = String.join("\n",
            "# upload only. Also serve the packs on port and public-address (as",
            "# own-port does), for a player whose game could not download one from the",
            "# pack host, and for everybody while an upload is failing. That port has to",
            "# be open and that address reachable, as for own-port. Read at startup.",
            "fallback-on-download-failure: false");

        Matcher host = Pattern.compile("(?m)^host:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!host.find()) {
            String section = "\nhost:\n" + indent(block, "  ") + "\n";
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, host.end());
        String rest = text.startsWith("\n", host.end()) ? text.substring(host.end() + 1) : text.substring(host.end());
        // Inserted directly under the header, so it ends up above the mode line migration 1 put
        // there.
        return text.substring(0, host.end()) + "\n" + indent(block, indent) + "\n" + rest;
    }

    // ---------------------------------------------------------------------
    // 6: send

    /**
     * Adds a send: section, which chooses when players are sent the packs:
     * after the prompt: section when there is one, else at the end.
     */
    static String send(String text, YamlConfiguration parsed) {
        // Any top-level send key, whatever its value, skips this migration.
        if (parsed.contains("send")) {
            return text;
        }
        String section = String.join("\n",
            "# When players are sent the packs.",
            "# https://docs.example/rp-engine/config#sending-the-pack",
            "send:",
            "  # Send the packs while the player is still connecting, so they arrive in",
            "  # the world with them already loaded, rather than once they are in it.",
            "  # Paper 1.21.7 or newer; anywhere else they are sent on join instead. A",
            "  # big pack keeps the player on the loading screen until it has loaded.",
            "  # Read at startup.",
            "  before-join: false",
            "",
            "  # Send the packs when a player joins: everything, or with before-join on,",
            "  # only what did not arrive before it. false sends nothing at join, for a",
            "  # server that sends them itself.",
            "  on-join: true",
            "",
            "  # Send everybody online the new packs after /rp reload. false keeps what",
            "  # they have until they next join.",
            "  on-reload: true",
            "",
            "  # How long after joining the packs are sent, in ticks (20 a second). Does",
            "  # not apply to before-join.",
            "  delay: 0",
            "");

        Matcher prompt = Pattern.compile("(?m)^prompt:[ \t]*(#[^\n]*)?$").matcher(text);
        if (prompt.find()) {
            // Next to the prompt section: after it, before the next top-level key.
            Matcher next = Pattern.compile("(?m)^[^\\s]").matcher(text);
            // The search starts one past the header to step over its newline.
            int end = prompt.end() < text.length() && next.find(prompt.end() + 1) ? next.start() : text.length();
            // Collapses any trailing blank lines to one newline. The "\n" that follows then leaves
            // exactly one blank line, e.g. "prompt:\n  a: 1\n\n\n" becomes "prompt:\n  a: 1\n"
            // plus one blank line.
            String head = text.substring(0, end).replaceAll("\n+$", "\n");
            // The section ends in a newline, so this extra one leaves a blank line before the next
            // top-level key.
            return head + "\n" + section + (end < text.length() ? "\n" : "") + text.substring(end);
        }
        // Leaves one blank line before the appended section.
        return (text.endsWith("\n") || text.isEmpty() ? text + "\n" : text + "\n\n") + section;
    }

    // ---------------------------------------------------------------------
    // 7: pack.packsquash

    /**
     * Adds pack.packsquash, off, which runs each pack through PackSquash
     * before it is sent, with the paths of its executable and options file.
     */
    static String packSquash(String text, YamlConfiguration parsed) {
        if (parsed.contains("pack.packsquash")) {
            return text;
        }
        String block = String.join("\n",
            "# Run each pack through PackSquash (https://packsquash.aylas.org/) before",
            "# players are sent it, for a smaller download. Download PackSquash for your",
            "# server's system and put it at executable (both paths are inside",
            "# plugins/RPEngine). Its options are in the options file, written for you",
            "# the first time; the defaults keep every texture RP Engine's shaders read",
            "# exact. A pack is only squashed again when it changes.",
            "packsquash:",
            "  enabled: false",
            "  executable: \"packsquash/packsquash\"",
            "  options: \"packsquash/packsquash.toml\"");

        Matcher pack = Pattern.compile("(?m)^pack:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!pack.find()) {
            String section = "\npack:\n" + indent(block, "  ") + "\n";
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, pack.end());
        String rest = text.startsWith("\n", pack.end()) ? text.substring(pack.end() + 1) : text.substring(pack.end());
        // The second newline leaves a blank line between the new block and the section's existing
        // first key.
        return text.substring(0, pack.end()) + "\n" + indent(block, indent) + "\n\n" + rest;
    }

    // ---------------------------------------------------------------------
    // 8: pack.merge

    /**
     * Adds pack.merge, an empty list of other resource packs to build into
     * RP Engine's.
     */
    static String packMerge(String text, YamlConfiguration parsed) {
        if (parsed.contains("pack.merge")) {
            return text;
        }
        String block = String.join("\n",
            "# Other resource packs to build into RP Engine's, so players are sent one",
            "# pack instead of one per plugin: the pack another plugin generates, or one",
            "# you downloaded. Each is a folder or a .zip, relative to the plugins folder.",
            "# Read again on every /rp reload. Turn off the other plugin's own sending,",
            "# or players get its pack twice. Where both ship the same file, your",
            "# content/ wins.",
            "# merge:",
            "#   - \"ModelEngine/resource pack\"",
            "#   - \"BetterHud/build.zip\"",
            "merge: []");

        Matcher pack = Pattern.compile("(?m)^pack:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!pack.find()) {
            String section = "\npack:\n" + indent(block, "  ") + "\n";
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, pack.end());
        String rest = text.startsWith("\n", pack.end()) ? text.substring(pack.end() + 1) : text.substring(pack.end());
        // Also inserted under the header, so merge ends up above the packsquash block from
        // migration 7.
        return text.substring(0, pack.end()) + "\n" + indent(block, indent) + "\n\n" + rest;
    }

    // ---------------------------------------------------------------------
    // 9: proxy.enabled

    /**
     * Appends a proxy: section with enabled off, which hands players' packs
     * to RPE Proxy on a Velocity proxy.
     */
    static String proxy(String text, YamlConfiguration parsed) {
        if (parsed.contains("proxy")) {
            return text;
        }
        String section = String.join("\n",
            "",
            "# Behind a Velocity proxy running RPE Proxy, the proxy sends players the",
            "# packs instead of this server: once when they join the network, and not again",
            "# when they switch servers unless the new server wants a different pack. It",
            "# can also serve the packs from the proxy's own port, so nothing else has to",
            "# be opened. Turn it on in every server behind the proxy that runs RP Engine.",
            "# A player whose connection does not run through RPE Proxy is sent the packs",
            "# by this server, as with it off. Read at startup.",
            "# https://docs.example/rp-engine/proxy",
            "proxy:",
            "  enabled: false",
            "");
        return (text.endsWith("\n") || text.isEmpty() ? text : text + "\n") + section;
    }

    // ---------------------------------------------------------------------
    // 10: models.protection-check

    /**
     * Adds models.protection-check, off, which asks the server's protection
     * plugins before a player puts a model down or breaks one.
     */
    static String protectionCheck(String text, YamlConfiguration parsed) {
        if (parsed.contains("models.protection-check")) {
            return text;
        }
        String block = String.join("\n",
            "# Ask the server's protection plugins (GriefPrevention, Towny, Lands,",
            "# Residence, PlotSquared) before a player puts a model down or breaks one,",
            "# so nobody can furnish or strip a claim that is not theirs. It asks with a",
            "# block place or break event, which EVERY plugin hears: CoreProtect logs it",
            "# as a real block (and a rollback acts on it), and Jobs or mcMMO may pay for",
            "# it. Off by default for that reason. Read at startup.",
            "protection-check: false");

        Matcher models = Pattern.compile("(?m)^models:[ \t]*(#[^\n]*)?$").matcher(text);
        if (!models.find()) {
            String section = "\nmodels:\n" + indent(block, "  ") + "\n";
            return text.endsWith("\n") || text.isEmpty() ? text + section.substring(1) : text + section;
        }
        String indent = childIndent(text, models.end());
        String rest = text.startsWith("\n", models.end()) ? text.substring(models.end() + 1) : text.substring(models.end());
        return text.substring(0, models.end()) + "\n" + indent(block, indent) + "\n" + rest;
    }

    /** The indent a section writes its keys at, found from the file itself. */
    private static String childIndent(String text, int from) {
        java.util.regex.Matcher child = java.util.regex.Pattern
            .compile("(?m)^([ \\t]+)[^\\s#]").matcher(text);
        // The search starts at the header's end and takes the first indented non-comment line. If
        // this section holds only comments, that line can belong to a later section. Two spaces
        // are used when no indented key follows at all.
        return child.find(from) ? child.group(1) : "  ";
    }

    private static String indent(String block, String indent) {
        StringBuilder out = new StringBuilder();
        // split without -1 drops trailing empty lines. Every other line, comments included, gets
        // the indent.
        for (String line : block.split("\n")) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(indent).append(line);
        }
        return out.toString();
    }
}
