/*
 * Registers the remaining mob-skill mechanics into `runtime.registry`, each under several alias
 * names, when `install` is called. Most handlers are wrapped by `target`, which runs an action
 * once for every target with a `SkillCastImpl` bound to that target. Others use `group`, which
 * hands the whole target list to one body. The boolean given to either wrapper becomes the
 * mechanic's `selfByDefault`. Boss bars and variables live in the caster's `SkillState` (`bars`
 * and `vars`), threat goes through `runtime.threatOf`, and projectiles, models, bones and states
 * go through `Projectiles` and `runtime.host`.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/** The rest of the mechanics that mob skills routinely name: projectiles, threat, bars, variables. */
final class MoreMechanics {
	private MoreMechanics() {}

	/** Translates {@code &} colour codes in a bossbar title. */
	private static String colour(String text) {
		// Installed text effects are formatted before the & codes are translated; null stays null
		// so `bar` can tell that no title was written.
		return text == null ? null : ChatColor.translateAlternateColorCodes('&', TextEffectCatalogue.formatInstalled(text));
	}

	/**
	 * Case-insensitive enum lookup; blank or unknown text gives null, which `bar` reads as "keep
	 * the current value or use the default".
	 */
	private static <E extends Enum<E>> E enumOf(Class<E> type, String written) {
		if (written == null || written.isBlank()) return null;
		try {
			return Enum.valueOf(type, written.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException unknown) {
			return null;
		}
	}

	/**
	 * Every registration lambda captures this runtime, and each alias in a call maps to the same
	 * mechanic instance.
	 */
	static void install(SkillRuntime runtime) {
		SkillRegistry r = runtime.registry;

		/* Projectiles. */
		r.mechanic(target(runtime, (c, aim) -> Projectiles.launch(runtime, c, aim, "projectile"), false),
			"projectile", "proj");
		r.mechanic(target(runtime, (c, aim) -> Projectiles.launch(runtime, c, aim, "missile"), false),
			"missile", "homingmissile");
		// An entity aim is turned into its current location, so the totem is placed where the
		// entity stands rather than given the entity itself.
		r.mechanic(target(runtime, (c, aim) -> Projectiles.launch(runtime, c,
			aim instanceof Entity e ? e.getLocation() : aim, "totem"), false), "totem", "ward");
		// Only living targets can start a chain; anything else yields false.
		r.mechanic(target(runtime, (c, aim) -> aim instanceof LivingEntity living && Projectiles.chain(runtime, c, living),
			false), "chain", "chainmissile");

		/* Signals between mobs. */
		r.mechanic(target(runtime, (c, aim) -> {
			// A blank signal name sends nothing, and the name is trimmed before being passed on
			// together with the caster.
			String name = c.string("signal", "", "s", "name", "n");
			if (aim instanceof Entity e && !name.isBlank()) {
				runtime.signal(e, name.trim(), c.caster());
				return true;
			}
			return false;
		}, false), "signal", "sendsignal");

		/* Threat. */
		r.mechanic(target(runtime, (c, aim) -> {
			// The caster's own table is changed, for living targets other than the caster; a
			// caster without a table does nothing.
			ThreatTable table = runtime.threatOf(c.caster());
			if (table != null && aim instanceof LivingEntity && aim != c.caster()) {
				UUID who = ((Entity) aim).getUniqueId();
				// Amount is scaled by the cast power, so amount=5 at power 2 adds 10. The multiply
				// mode uses the unscaled amount as its factor, and any unknown mode falls back to
				// adding.
				double amount = c.number("amount", 1D, "a") * c.power();
				switch (c.string("mode", "add", "m").toLowerCase(Locale.ROOT)) {
					case "set" -> table.set(who, amount);
					case "remove", "subtract" -> table.add(who, -amount);
					case "multiply" -> table.multiply(who, c.number("amount", 1D, "a"));
					case "reset", "clear" -> table.remove(who);
					default -> table.add(who, amount);
				}
				return true;
			}
			return false;
		}, false), "threat", "threatchange", "modifythreat");
		/* Makes the aimed mob attack the caster, first lifting the caster's threat on that mob
		   above its current leader. */
		r.mechanic(target(runtime, (c, aim) -> {
			if (!(aim instanceof Mob mob) || aim == c.caster()) return false;
			ThreatTable table = runtime.threatOf(mob);
			if (table != null) {
				UUID top = table.top();
				// An empty table has no leader and counts as 0. With the leader at 40 and
				// amount=5, the caster is set to 45; amounts below 1 are raised to 1 so the caster
				// always ends up strictly above the leader.
				double most = top == null ? 0 : table.get(top);
				table.set(c.caster().getUniqueId(), most + Math.max(1, c.number("amount", 1D, "a")));
			}
			// The mob is retargeted even when it has no threat table.
			mob.setTarget(c.caster());
			return true;
		}, false), "taunt");
		r.mechanic(group((ctx, line, targets) -> {
			// The caster's whole table is wiped whatever the targets are.
			ThreatTable table = runtime.threatOf(ctx.caster);
			if (table != null) table.clear();
		}, true), "clearthreat", "threatclear", "resetthreat");

		/* Boss bars. */
		r.mechanic(group((ctx, line, targets) ->
			bar(runtime, ctx, line, targets, true), false),
			"barcreate", "createbossbar", "bossbarcreate", "bar");
		r.mechanic(group((ctx, line, targets) ->
			bar(runtime, ctx, line, targets, false), false),
			"barset", "setbossbar", "bossbarset");
		r.mechanic(group((ctx, line, targets) -> {
			// Bars are keyed by their lowercase name, defaulting to "bar"; removal takes the bar
			// out of the map before clearing its viewers and hiding it, and an unknown name is
			// ignored.
			SkillCastImpl c = new SkillCastImpl(runtime, ctx, line.args, null);
			String name = c.string("name", "bar", "n", "id").toLowerCase(Locale.ROOT);
			BossBar bar = ctx.state.bars.remove(name);
			if (bar != null) {
				bar.removeAll();
				bar.setVisible(false);
			}
		}, true), "barremove", "removebossbar", "bossbarremove");

		/* Variables. */
		r.mechanic(group(
			(ctx, line, targets) -> variable(runtime, ctx, line, targets, "set"), true),
			"setvariable", "setvar", "variableset", "var");
		r.mechanic(group(
			(ctx, line, targets) -> variable(runtime, ctx, line, targets, "add"), true),
			"variableadd", "varadd", "addvariable", "variableincrement");
		r.mechanic(group(
			(ctx, line, targets) -> variable(runtime, ctx, line, targets, "subtract"), true),
			"variablesubtract", "varsubtract", "varsub", "variabledecrement");
		r.mechanic(group(
			(ctx, line, targets) -> variable(runtime, ctx, line, targets, "unset"), true),
			"variableunset", "varunset", "unsetvariable", "removevariable");

		/* Models and their bones. */
		r.mechanic(target(runtime, (c, aim) -> aim instanceof Entity
			&& runtime.host.boneVisible((Entity) aim, c.string("bone", "", "b", "part", "pid", "p"),
				c.bool("visible", false, "v")), true),
			"bonevisible", "partvisibility", "partvis", "bonevis", "hidebone");
		r.mechanic(target(runtime, (c, aim) -> {
			String model = c.string("model", "", "m", "mid", "id");
			if (!(aim instanceof Entity) || model.isBlank()) return false;
			Optional<ContentId> id = ContentId.parse(
				model.toLowerCase(Locale.ROOT).indexOf(':') > 0 ? model.toLowerCase(Locale.ROOT)
					: (c.context.mob == null ? "minecraft" : c.context.mob.namespace()) + ":"
						+ model.toLowerCase(Locale.ROOT));
			return id.isPresent() && runtime.host.swapModel((Entity) aim, id.get());
		}, true), "swapmodel", "model", "changemodel", "setmodel");
		/* Remaps one of the mob states to another animation. */
		r.mechanic(target(runtime, (c, aim) -> {
			String state = c.string("state", "", "s", "type", "t");
			String animation = c.string("animation", "", "a", "anim", "to");
			Optional<MobState> which = MobState.parse(state);
			if (!(aim instanceof Entity) || which.isEmpty()) {
				runtime.warnOnce("defaultstate:" + state, "defaultstate{state=" + state
					+ "} is not one of the mob states (idle, walk, run, attack, hurt, spawn, death).");
				return false;
			}
			/* A blank animation is passed on as null. */
			return runtime.host.defaultState((Entity) aim, which.get(), animation.isBlank() ? null : animation);
		}, true), "defaultstate", "remapstate", "setdefaultstate");
	}

	/**
	 * Invalid entities are skipped unless they are the caster, and the predicate's boolean result
	 * is discarded.
	 */
	private static SkillRegistry.Mechanic target(SkillRuntime runtime,
			BiPredicate<SkillCastImpl, Object> act, boolean self) {
		return new SkillRegistry.Mechanic() {
			@Override public void run(SkillContext ctx, SkillLine line, List<Object> targets) {
				for (Object aim : targets) {
					if (aim instanceof Entity e && !e.isValid() && aim != ctx.caster) continue;
					act.test(new SkillCastImpl(runtime, ctx, line.args, aim), aim);
				}
			}
			@Override public boolean selfByDefault() { return self; }
		};
	}

	/** A mechanic that runs once with the whole target list rather than once per target. */
	private static SkillRegistry.Mechanic group(SkillRegistry.Mechanic body, boolean self) {
		return new SkillRegistry.Mechanic() {
			@Override public void run(SkillContext ctx, SkillLine line, List<Object> targets) {
				body.run(ctx, line, targets);
			}
			@Override public boolean selfByDefault() { return self; }
		};
	}

	/**
	 * Shared by create and set: an existing bar under the name is updated, otherwise a new one is
	 * made.
	 */
	private static void bar(SkillRuntime runtime, SkillContext ctx, SkillLine line, List<Object> targets,
			boolean create) {
		SkillCastImpl c = new SkillCastImpl(runtime, ctx, line.args, null);
		String name = c.string("name", "bar", "n", "id").toLowerCase(Locale.ROOT);
		BossBar bar = ctx.state.bars.get(name);
		String title = colour(c.string("display", null, "title", "t", "text", "d"));
		BarColor color = enumOf(BarColor.class, c.string("color", null, "c", "colour"));
		BarStyle style = enumOf(BarStyle.class, c.string("style", null, "s"));
		if (bar == null) {
			// A set on an unknown name returns only when the mob has no bars at all; if it already
			// owns other bars, a new one is created under that name.
			if (!create && ctx.state.bars.isEmpty()) return;
			// Each mob may keep at most 8 bars; later requests are refused with one warning.
			if (ctx.state.bars.size() >= 8) {
				runtime.warnOnce("bars", "A mob tried to keep more than 8 skill boss bars; the rest are refused.");
				return;
			}
			// Missing options default to the caster's name, purple and solid.
			bar = Bukkit.createBossBar(title == null ? SkillText.name(ctx.caster) : title,
				color == null ? BarColor.PURPLE : color, style == null ? BarStyle.SOLID : style, new BarFlag[0]);
			ctx.state.bars.put(name, bar);
		} else {
			if (title != null) bar.setTitle(title);
			if (color != null) bar.setColor(color);
			if (style != null) bar.setStyle(style);
		}
		String written = c.raw("value", "v", "progress");
		double value;
		// Without a value, the bar shows the caster's health fraction, e.g. 15 of 20 gives 0.75; a
		// max health of 0 or less gives 0.
		if (written == null) {
			double max = SkillMath.maxHealth(ctx.caster);
			value = max <= 0 ? 0 : ctx.caster.getHealth() / max;
		} else {
			String filled = c.fill(written).trim();
			boolean percent = filled.endsWith("%");
			double parsed = Ranged.pick(filled.replace("%", ""),
				ThreadLocalRandom.current()).orElse(1D);
			// A percent sign or a number above 1 is read as a percentage: "50%" gives 0.5, "75"
			// gives 0.75 and "0.3" stays 0.3, while exactly "1" stays full. Text that cannot be
			// picked becomes 1.
			value = percent || parsed > 1D ? parsed / 100D : parsed;
		}
		// Progress is clamped to 0..1, the range `BossBar.setProgress` accepts.
		bar.setProgress(Math.max(0, Math.min(1, value)));
		/* add the bar to the players the mechanic aimed at or, with no targeter, to the players
		   within 32 blocks of the mob */
		List<Player> viewers = new ArrayList<>();
		for (Object target : targets) {
			if (target instanceof Player player) viewers.add(player);
		}
		// The nearby-player fallback applies only when the line has no targeter and the bar is new
		// or has no viewers; a targeter that hit no players adds nobody.
		if (viewers.isEmpty() && line.targeter == null && (create || bar.getPlayers().isEmpty())) {
			Location at = ctx.casterLocation();
			if (at.getWorld() != null) {
				for (Player player : at.getWorld().getPlayers()) {
					// Compares squared distances against 32*32 = 1024 to avoid a square root.
					if (player.getLocation().distanceSquared(at) <= 32 * 32D) viewers.add(player);
				}
			}
		}
		// Viewers are only ever added here; players who walk away keep the bar until it is
		// removed.
		for (Player viewer : viewers) if (!bar.getPlayers().contains(viewer)) bar.addPlayer(viewer);
		bar.setVisible(true);
	}

	/**
	 * The variable mechanics. {@code var=kills} keeps it on the casting mob and
	 * {@code var=target.kills} on each aimed entity; {@code var=skill.x}, {@code var=global.x},
	 * {@code var=world.x} and {@code var=trigger.x} are not kept and get one warning instead.
	 */
	private static void variable(SkillRuntime runtime, SkillContext ctx, SkillLine line, List<Object> targets, String mode) {
		SkillCastImpl c = new SkillCastImpl(runtime, ctx, line.args, null);
		String written = c.string("variable", "", "var", "name", "n", "key", "k").trim()
			.toLowerCase(Locale.ROOT);
		// An empty variable name changes nothing.
		if (written.isEmpty()) return;
		List<SkillState> on = new ArrayList<>();
		// Target scope writes to every entity target that has a state; targets for which
		// `runtime.state` returns null are skipped.
		if (written.startsWith("target.")) {
			for (Object target : targets) {
				if (target instanceof Entity e) {
					SkillState state = runtime.state(e);
					if (state != null) on.add(state);
				}
			}
		} else {
			// These scopes warn once per scope and return before any variable is touched.
			for (String scope : new String[] {"skill.", "global.", "world.", "trigger."}) {
				if (written.startsWith(scope)) {
					runtime.warnOnce("varscope:" + scope, "Mob variables live on the mob (var="
						+ written.substring(scope.length()) + " or var=target.<name>); " + scope
						+ " variables are not kept.");
					return;
				}
			}
			on.add(ctx.state);
		}
		String name = SkillState.varName(written);
		for (SkillState state : on) {
			switch (mode) {
				case "set" -> state.vars.put(name, c.string("value", "", "val", "v"));
				case "unset" -> state.vars.remove(name);
				default -> {
					// Add and subtract read the current text as a double, treating missing or
					// non-numeric text as 0, so "3" with amount 2 becomes 5, or 1 when
					// subtracting, written back through `SkillText.number`.
					double amount = c.number("amount", 1D, "a", "value", "v");
					double was;
					try {
						was = Double.parseDouble(state.vars.getOrDefault(name, "0").trim());
					} catch (NumberFormatException garbage) {
						was = 0D;
					}
					state.vars.put(name, SkillText.number(mode.equals("add") ? was + amount : was - amount));
				}
			}
			// The size check runs after each write and only warns; the variable just written is
			// kept.
			if (state.vars.size() > 64) {
				runtime.warnOnce("vars", "A mob has more than 64 variables; check a skill that names them from data.");
			}
		}
	}

}
