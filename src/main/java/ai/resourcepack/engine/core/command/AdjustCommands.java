/*
 * Handles the `/rp adjust` subcommands for players and draws a chat panel of clickable buttons.
 * Each button re-runs one of these same subcommands with concrete arguments. Two per-player maps
 * hold the state that ties the calls together: which hitbox entity the player picked, and their
 * chosen pixel step. A bare `/rp adjust` must pick a model first; every later verb except `done`
 * and `step` re-resolves that pick, passes the change to `ModelAdjust`, then redraws the panel.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.core.model.ModelAdjust;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;

/**
 * Adjusts models that have already been placed: moves them a pixel step at a time,
 * turns, resizes, centers and resets them.
 * <p>
 * A player picks the model's {@code Interaction} hitbox they look at with {@code /rp adjust};
 * that is what they adjust, through a clickable panel.
 */
public final class AdjustCommands implements Area {
    /**
     * Pixel steps offered on the panel's Step line. `step` itself accepts any value from 1 to 16,
     * so a player on 8 sees all three as buttons and none highlighted.
     */
    private static final int[] STEPS = {1, 4, 16};

    /** Turn button steps, in degrees. */
    private static final int SMALL_TURN = 15;
    private static final int BIG_TURN = 90;

    /** How much the size buttons change it by. */
    private static final float SIZE_STEP = 0.125f;

    /**
     * Does every read and change of a placed model; this class only parses input and formats
     * replies.
     */
    private final ModelAdjust adjust;
    /**
     * Player UUID to the UUID of the picked `Interaction` entity. An entry is removed on `done`,
     * or by `current` once the entity no longer resolves to a placed model.
     */
    private final Map<UUID, UUID> selected = new ConcurrentHashMap<>();
    /**
     * Player UUID to their chosen pixel step, already clamped to 1..16; a missing entry means 1.
     */
    private final Map<UUID, Integer> steps = new ConcurrentHashMap<>();

    public AdjustCommands(ModelAdjust adjust) { this.adjust = adjust; }

    @Override public String title() { return "Adjusting placed models"; }

    @Override public List<Help> help() {
        return List.of(
            Help.of("adjust", "pick the model you look at, with buttons"),
            Help.of("adjust", "move <direction> [pixels]", "left, right, up, down, forward, back"),
            Help.of("adjust", "turn <degrees>", "clockwise; negative turns back"),
            Help.of("adjust", "size <times>", "0.125 to 8"),
            Help.of("adjust", "center", "center its cubes over the block"),
            Help.of("adjust", "reset", "back to how it was placed")
        );
    }

    @Override public List<String> signatures() {
        List<String> out = new ArrayList<>();
        for (Help line : help()) out.add(line.signature());
        out.add("adjust step <pixels>");
        out.add("adjust centre");
        out.add("adjust done");
        return out;
    }

    /**
     * `args[1]` is the verb, with later arguments shifted by one. `done` and `step` work without a
     * live pick; every other verb needs one and ends by redrawing the panel.
     */
    @Override public boolean run(CommandSender sender, String sub, String[] args) {
        if (!(sender instanceof Player player)) {
            Reply.to(sender, "Only a player can look at a model.");
            return true;
        }
        String verb = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";

        if (verb.isEmpty()) return pick(player);
        if (verb.equals("done")) {
            selected.remove(player.getUniqueId());
            Reply.to(player, "Done adjusting.");
            return true;
        }
        if (verb.equals("step")) {
            // A missing or non-integer count becomes 1, then it is clamped: `step 40` stores 16
            // and `step 0` stores 1. The panel is only redrawn while the pick is still valid.
            int pixels = args.length > 2 ? parseInt(args[2], 1) : 1;
            steps.put(player.getUniqueId(), Math.max(1, Math.min(16, pixels)));
            Optional<Interaction> hitbox = current(player);
            if (hitbox.isPresent()) panel(player, hitbox.get());
            return true;
        }

        Optional<Interaction> found = current(player);
        if (found.isEmpty()) {
            Reply.error(player, "Look at a placed model and run /rp adjust first.");
            return true;
        }
        Interaction hitbox = found.get();

        switch (verb) {
            case "move" -> {
                if (args.length < 3) {
                    Reply.to(player, "/rp adjust move <left|right|up|down|forward|back> [pixels]");
                    return true;
                }
                // An explicit count that is not an integer falls back to the stored step, as a
                // missing count does.
                int pixels = args.length > 3 ? parseInt(args[3], step(player)) : step(player);
                double[] way = direction(player, args[2].toLowerCase(Locale.ROOT));
                if (way == null) {
                    Reply.error(player, args[2] + " is not a direction: left, right, up, down, forward or back.");
                    return true;
                }
                // Sixteen pixels to a block.
                double blocks = pixels / 16.0;
                // `way` is a unit axis vector, so only one component is non-zero. Facing quarter 0
                // with `forward 4` gives 4/16 = 0.25, so the move is (0, 0, 0.25).
                adjust.move(hitbox, way[0] * blocks, way[1] * blocks, way[2] * blocks);
            }
            case "turn" -> {
                if (args.length < 3) {
                    Reply.to(player, "/rp adjust turn <degrees>");
                    return true;
                }
                Float degrees = parseFloat(args[2]);
                if (degrees == null) {
                    Reply.error(player, args[2] + " is not a number of degrees.");
                    return true;
                }
                adjust.turn(hitbox, degrees);
            }
            case "size" -> {
                if (args.length < 3) {
                    Reply.to(player, "/rp adjust size <times>");
                    return true;
                }
                String raw = args[2];
                // Current scale, needed when the argument is relative.
                float now = adjust.of(hitbox).size();
                // A leading sign means relative: at size 1, `-0.125` gives 0.875. Otherwise the
                // value is absolute, with an optional leading `x`, so `x2` and `2` both give 2. A
                // bad relative number stays null through `addTo` and is rejected below.
                Float size = raw.startsWith("+") || raw.startsWith("-")
                    ? addTo(now, parseFloat(raw))
                    : parseFloat(raw.startsWith("x") ? raw.substring(1) : raw);
                if (size == null || size <= 0) {
                    Reply.error(player, raw + " is not a size. 1 is as it was made, 2 is twice as big.");
                    return true;
                }
                adjust.size(hitbox, size);
            }
            case "centre", "center" -> {
                // An empty result means centering could not be done, so the panel is not redrawn.
                if (adjust.centre(hitbox).isEmpty()) {
                    Reply.error(player, "Can't read that model's shape here, so it can't be centered. Move it instead.");
                    return true;
                }
            }
            case "reset" -> adjust.reset(hitbox);
            default -> {
                Reply.error(player, verb + " is not something adjust does. Try /rp adjust.");
                return true;
            }
        }
        // Reached only after a change succeeded, so the panel always shows the new state.
        panel(player, hitbox);
        return true;
    }

    /**
     * Remembers the entity's UUID rather than the entity, so each later command looks it up again.
     */
    private boolean pick(Player player) {
        Optional<Interaction> looked = adjust.lookedAt(player);
        if (looked.isEmpty()) {
            Reply.error(player, "Look at a placed model, within a few blocks, and run /rp adjust again.");
            return true;
        }
        selected.put(player.getUniqueId(), looked.get().getUniqueId());
        panel(player, looked.get());
        return true;
    }

    /**
     * Yields the hitbox only if the stored UUID still resolves to an `Interaction` that
     * `ModelAdjust` counts as placed. Otherwise it forgets the pick, so the player gets the "run
     * /rp adjust first" error until they pick again.
     */
    private Optional<Interaction> current(Player player) {
        UUID id = selected.get(player.getUniqueId());
        if (id == null) return Optional.empty();
        Entity entity = Bukkit.getEntity(id);
        if (entity instanceof Interaction hitbox && adjust.isPlaced(hitbox)) return Optional.of(hitbox);
        selected.remove(player.getUniqueId());
        return Optional.empty();
    }

    private int step(Player player) {
        return steps.getOrDefault(player.getUniqueId(), 1);
    }

    /**
     * The unit direction a word means, relative to the horizontal quarter the player faces.
     * Up and down are always the world's vertical; an unknown word gives {@code null}.
     */
    private static double[] direction(Player player, String word) {
        double[] forward = facing(player);
        // Right is forward turned a quarter: forward (0, 0, 1) gives right (-1, 0, 0), and forward
        // (1, 0, 0) gives right (0, 0, 1).
        double[] right = {-forward[2], 0, forward[0]};
        return switch (word) {
            case "forward", "forwards", "away" -> forward;
            case "back", "backward", "backwards", "towards" -> new double[]{-forward[0], 0, -forward[2]};
            case "right" -> right;
            case "left" -> new double[]{-right[0], 0, -right[2]};
            case "up" -> new double[]{0, 1, 0};
            case "down" -> new double[]{0, -1, 0};
            default -> null;
        };
    }

    /** The nearest horizontal quarter the player is facing, already snapped. */
    private static double[] facing(Player player) {
        // Divides yaw by 90 and rounds to the nearest quarter; `floorMod` maps negatives into
        // 0..3. Yaw 50 gives 0.56, which rounds to 1, so (-1, 0, 0). Yaw -100 gives -1.11, which
        // rounds to -1 and maps to 3, so (1, 0, 0).
        int quarter = Math.floorMod(Math.round(player.getLocation().getYaw() / 90f), 4);
        return switch (quarter) {
            case 0 -> new double[]{0, 0, 1};
            case 1 -> new double[]{-1, 0, 0};
            case 2 -> new double[]{0, 0, -1};
            default -> new double[]{1, 0, 0};
        };
    }

    /**
     * Sends five button lines and one status note. Move buttons carry the player's current step,
     * so clicking one runs `move <dir> <step>` back through `run`.
     */
    private void panel(Player player, Interaction hitbox) {
        ModelAdjust.Adjustment now = adjust.of(hitbox);
        int step = step(player);
        ChatStyle style = Reply.style();
        Reply.heading(player, "Adjusting " + adjust.nameOf(hitbox), "");

        List<BaseComponent> move = line("Move");
        move.add(button("\u2190 Left", "/rp adjust move left " + step, "Move it " + px(step) + " to your left"));
        move.add(button("Right \u2192", "/rp adjust move right " + step, "Move it " + px(step) + " to your right"));
        move.add(button("\u2191 Away", "/rp adjust move forward " + step, "Move it " + px(step) + " away from you"));
        move.add(button("\u2193 Closer", "/rp adjust move back " + step, "Move it " + px(step) + " towards you"));
        move.add(button("Up", "/rp adjust move up " + step, "Move it " + px(step) + " up"));
        move.add(button("Down", "/rp adjust move down " + step, "Move it " + px(step) + " down"));
        send(player, move);

        List<BaseComponent> stepLine = line("Step");
        for (int option : STEPS) {
            // The current step shows as a bracketed accent label rather than a button, so it
            // cannot be clicked again.
            stepLine.add(option == step
                ? label(style.accent() + "[" + option + "px] ")
                : button(option + "px", "/rp adjust step " + option,
                    option == 16 ? "Move a whole block at a time" : "Move " + px(option) + " at a time"));
        }
        send(player, stepLine);

        List<BaseComponent> turn = line("Turn");
        turn.add(button("\u221290\u00b0", "/rp adjust turn -" + BIG_TURN, "Turn it a quarter counterclockwise"));
        turn.add(button("\u221215\u00b0", "/rp adjust turn -" + SMALL_TURN, "Turn it 15\u00b0 counterclockwise"));
        turn.add(button("+15\u00b0", "/rp adjust turn " + SMALL_TURN, "Turn it 15\u00b0 clockwise"));
        turn.add(button("+90\u00b0", "/rp adjust turn " + BIG_TURN, "Turn it a quarter clockwise"));
        send(player, turn);

        List<BaseComponent> size = line("Size");
        // The float concatenates as `-0.125`; the leading sign sends it down the relative path in
        // `run`.
        size.add(button("\u2212", "/rp adjust size -" + SIZE_STEP, "Make it smaller"));
        size.add(label(style.accent() + "\u00d7" + trim(now.size()) + " "));
        size.add(button("+", "/rp adjust size +" + SIZE_STEP, "Make it bigger"));
        send(player, size);

        List<BaseComponent> end = line("");
        end.add(button("Center", "/rp adjust center", "Put its cubes in the middle of its block"));
        end.add(button("Reset", "/rp adjust reset", "Back to how it was placed"));
        end.add(button("Done", "/rp adjust done", "Stop adjusting it"));
        send(player, end);

        // Offsets are shown in pixels. The yaw is rounded and wrapped into 0..359, so -15 shows as
        // 345°.
        Reply.note(player, "Offset " + px(now.x()) + ", " + px(now.y()) + ", " + px(now.z())
            + "  \u00b7  facing " + Math.floorMod(Math.round(now.yaw()), 360) + "\u00b0");
    }

    /**
     * Starts each panel line with an indented, padded title so the buttons after it line up.
     */
    private static List<BaseComponent> line(String title) {
        List<BaseComponent> out = new ArrayList<>();
        out.add(label(Reply.style().body() + "  " + pad(title)));
        return out;
    }

    /**
     * Pads to five characters plus one space: "Move" becomes "Move  " and "" becomes six spaces.
     * Titles longer than five just get the one space.
     */
    private static String pad(String title) {
        StringBuilder out = new StringBuilder(title);
        while (out.length() < 5) out.append(' ');
        return out.append(' ').toString();
    }

    /**
     * Parses legacy colour codes from the style strings into chat components.
     */
    private static BaseComponent label(String legacy) {
        return new TextComponent(TextComponent.fromLegacyText(legacy));
    }

    /**
     * Wraps the clickable part and a trailing space in one parent component, so the space carries
     * no click or hover of its own.
     */
    private static BaseComponent button(String text, String command, String hover) {
        ChatStyle style = Reply.style();
        TextComponent out = new TextComponent(TextComponent.fromLegacyText(style.command() + "[" + text + "]"));
        out.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        out.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hover)}));
        TextComponent spaced = new TextComponent(out, new TextComponent(" "));
        return spaced;
    }

    /**
     * All parts go out as a single chat message, which keeps a panel line on one line.
     */
    private static void send(Player player, List<BaseComponent> parts) {
        player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
    }

    private static String px(int pixels) {
        return pixels == 1 ? "1 pixel" : pixels + " pixels";
    }

    /**
     * Converts blocks to pixels at 16 per block. 0.25 shows as "4px"; 0.03 gives 0.48, which shows
     * as "0.5px".
     */
    private static String px(double blocks) {
        double pixels = blocks * 16.0;
        return (pixels == Math.rint(pixels) ? String.valueOf((long) pixels)
            : String.format(Locale.ROOT, "%.1f", pixels)) + "px";
    }

    /**
     * Whole values print without a decimal point, so 2.0 shows as "2". Otherwise three decimals
     * with trailing zeros dropped: 1.5 becomes "1.500", then "1.5".
     */
    private static String trim(float value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "");
    }

    private static Float addTo(float now, Float change) {
        return change == null ? null : now + change;
    }

    private static int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Non-finite values such as NaN or Infinity count as unparsable and give null.
     */
    private static Float parseFloat(String raw) {
        try {
            float value = Float.parseFloat(raw.trim());
            return Float.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * `args[1]` completes the verb, `args[2]` its first argument, and `args[3]` only the pixel
     * count for `move`.
     */
    @Override public List<String> complete(CommandSender sender, String sub, String[] args) {
        if (args.length == 2) return Completions.matching(args[1], "move", "turn", "size", "center", "reset", "done");
        if (args.length == 3) {
            return switch (args[1].toLowerCase(Locale.ROOT)) {
                case "move" -> Completions.matching(args[2], "left", "right", "up", "down", "forward", "back");
                case "turn" -> Completions.matching(args[2], "15", "45", "90", "-15", "-90");
                case "size" -> Completions.matching(args[2], "0.5", "1", "1.5", "2");
                default -> List.of();
            };
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("move")) {
            return Completions.matching(args[3], "1", "4", "8", "16");
        }
        return List.of();
    }
}
