package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.RPEngine;
import ai.resourcepack.engine.core.distribution.StudioPackMirror;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /rp}: hands each subcommand to the area that answers to it, on the thread that must run
 * it, and runs the subcommands about the whole server itself.
 * <p>
 * Every subcommand takes {@code rpengine.<sub>}; {@code /rp}, {@code /rp help} and a subcommand
 * nobody answers to list the lines the sender may use.
 */
public final class EngineCommand implements CommandExecutor, TabCompleter {

    /** Subcommands that tools run rather than people: they work as any other, but are never listed or offered. */
    static final Set<String> PLUMBING = Set.of("var", "quick");

    /** The subcommands run here rather than by an area. */
    private static final List<Help> SERVER = List.of(
        Help.of("reload", "load config.yml and the content packs again"),
        Help.of("distribute", "off [--keep]", "stop Studio updating its folder; --keep keeps the folder as your own"));

    private final RPEngine engine;
    private final List<Area> areas = new ArrayList<>();
    /** Each subcommand to the area that answers to it; the first area to name one keeps it. */
    private final Map<String, Area> owners = new LinkedHashMap<>();

    public EngineCommand(RPEngine engine) {
        this.engine = engine;
    }

    /** Adds an area: its subcommands, by the first word of each signature, are routed to it from now on. */
    public void add(Area area) {
        areas.add(area);
        for (String signature : area.signatures()) owners.putIfAbsent(subOf(signature), area);
    }

    /** The permission a subcommand takes: {@code rpengine.<sub>}. */
    static String permissionFor(String sub) {
        return "rpengine." + sub;
    }

    /** Tells a player something unasked, in the same style as the answers to {@code /rp}. */
    public static void say(Player to, String message) {
        Reply.to(to, message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        Area area = owners.get(sub);
        if (area == null && SERVER.stream().noneMatch(line -> line.sub().equals(sub))) {
            Reply.error(sender, "There is no /rp " + args[0] + ".");
            help(sender);
            return true;
        }
        if (!sender.hasPermission(permissionFor(sub))) {
            Reply.error(sender, "You need " + permissionFor(sub) + " for that.");
            return true;
        }
        CommandThreads.run(engine, sender, sub, args, () -> {
            if (area != null) area.run(sender, sub, args);
            else if (sub.equals("reload")) reload(sender);
            else distribute(sender, args);
        });
        return true;
    }

    private void reload(CommandSender sender) {
        engine.load();
        LoadReport report = engine.report();
        Reply.to(sender, "Reloaded " + Reply.plural(report.packs().size(), "content pack") + " with "
            + Reply.plural(report.definitions().size(), "definition") + ".");
        if (!report.diagnostics().isEmpty()) {
            Reply.note(sender, Reply.plural(report.diagnostics().size(), "problem") + " found; the server log lists them.");
        }
    }

    /** {@code /rp distribute off [--keep]}: the Studio folder is no longer updated; kept as the owner's, or taken away. */
    private void distribute(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].equalsIgnoreCase("off")) {
            Reply.to(sender, "/rp distribute off [--keep]: stop Studio updating its folder; --keep keeps it as your own.");
            return;
        }
        boolean keep = args.length > 2 && args[2].equalsIgnoreCase("--keep");
        String folder = engine.mirror().folder();
        try {
            if (!engine.mirror().remove(keep)) {
                Reply.to(sender, "Studio has written no folder here, so there is nothing to stop.");
            } else if (keep) {
                Reply.to(sender, "content/" + folder + "/ is your own now: Studio no longer updates it.");
            } else {
                Reply.to(sender, "content/" + folder + "/ was taken away; files changed by hand are in "
                    + StudioPackMirror.BACKUPS + "/. /rp reload drops it from the pack.");
            }
        } catch (IOException e) {
            Reply.error(sender, "content/" + folder + "/ could not be changed: " + e.getMessage());
        }
    }

    /** Lists, under each area's title, the lines whose subcommand the sender may use. */
    private void help(CommandSender sender) {
        List<String> lines = new ArrayList<>();
        for (Area area : areas) section(sender, area.title(), area.help(), lines);
        section(sender, "Server", SERVER, lines);
        if (lines.isEmpty()) {
            Reply.note(sender, "There are no /rp commands you may use.");
            return;
        }
        Reply.heading(sender, "RP Engine", "/rp <command>");
        for (String line : lines) sender.sendMessage(line);
    }

    private static void section(CommandSender sender, String title, List<Help> help, List<String> lines) {
        ChatStyle style = Reply.style();
        List<String> mine = new ArrayList<>();
        for (Help line : help) {
            String sub = subOf(line.signature());
            if (PLUMBING.contains(sub) || !sender.hasPermission(permissionFor(sub))) continue;
            mine.add("  " + style.command() + "/rp " + line.signature() + style.body() + " - " + line.description());
        }
        if (mine.isEmpty()) return;
        lines.add(style.accent() + title);
        lines.addAll(mine);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length <= 1) {
            List<String> subs = new ArrayList<>();
            for (String sub : owners.keySet()) {
                if (!PLUMBING.contains(sub) && sender.hasPermission(permissionFor(sub))) subs.add(sub);
            }
            for (Help line : SERVER) {
                if (sender.hasPermission(permissionFor(line.sub()))) subs.add(line.sub());
            }
            subs.add("help");
            return Completions.matching(args.length == 0 ? "" : args[0], subs);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        Area area = owners.get(sub);
        if (area == null || !sender.hasPermission(permissionFor(sub))) return List.of();
        return area.complete(sender, sub, args);
    }

    /** The subcommand a signature or help line belongs to: its first word, in lower case. */
    private static String subOf(String signature) {
        int space = signature.indexOf(' ');
        return (space < 0 ? signature : signature.substring(0, space)).toLowerCase(Locale.ROOT);
    }
}
