/*
 * Turns the names and values written in mob skill lines into Bukkit effects. `particle(String)`
 * normalises a name, looks it up in the old-name table, and resolves it to a `Particle` constant
 * by reflection, caching hits and misses. `particle(runtime, ...)` uses that lookup, builds the
 * extra data object the particle type demands, and spawns it, calling `rgb` for colours. `sound`
 * first tries a namespaced content sound through the host and otherwise plays a vanilla key.
 * `stack` builds items from host content ids or materials. Problems are reported through
 * `runtime.warnOnce`, with keys that include the offending name.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** The sinks that actually write to the world: particles, sounds, item stacks, colours. */
final class Effects {
	private Effects() {}

	/** Old mechanic particle names, each mapped to the constant names to try in order. */
	private static final Map<String, List<String>> PARTICLES = Map.ofEntries(
		Map.entry("reddust", List.of("DUST", "REDSTONE")),
		Map.entry("dust", List.of("DUST", "REDSTONE")),
		Map.entry("redstone", List.of("DUST", "REDSTONE")),
		Map.entry("largeexplode", List.of("EXPLOSION", "EXPLOSION_LARGE")),
		Map.entry("explosion_large", List.of("EXPLOSION", "EXPLOSION_LARGE")),
		Map.entry("explosion", List.of("EXPLOSION", "EXPLOSION_LARGE")),
		Map.entry("hugeexplosion", List.of("EXPLOSION_EMITTER", "EXPLOSION_HUGE")),
		Map.entry("explode", List.of("POOF", "EXPLOSION_NORMAL")),
		Map.entry("poof", List.of("POOF", "EXPLOSION_NORMAL")),
		Map.entry("smoke", List.of("SMOKE", "SMOKE_NORMAL")),
		Map.entry("largesmoke", List.of("LARGE_SMOKE", "SMOKE_LARGE")),
		Map.entry("witchmagic", List.of("WITCH", "SPELL_WITCH")),
		Map.entry("spell_witch", List.of("WITCH", "SPELL_WITCH")),
		Map.entry("mobspell", List.of("ENTITY_EFFECT", "SPELL_MOB")),
		Map.entry("mobspellambient", List.of("ENTITY_EFFECT", "SPELL_MOB_AMBIENT")),
		Map.entry("spell", List.of("EFFECT", "SPELL")),
		Map.entry("instantspell", List.of("INSTANT_EFFECT", "SPELL_INSTANT")),
		Map.entry("magiccrit", List.of("ENCHANTED_HIT", "CRIT_MAGIC")),
		Map.entry("blockcrack", List.of("BLOCK", "BLOCK_CRACK")),
		Map.entry("blockdust", List.of("BLOCK", "BLOCK_DUST")),
		Map.entry("iconcrack", List.of("ITEM", "ITEM_CRACK")),
		Map.entry("snowballpoof", List.of("ITEM_SNOWBALL", "SNOWBALL")),
		Map.entry("splash", List.of("SPLASH", "WATER_SPLASH")),
		Map.entry("bubble", List.of("BUBBLE", "WATER_BUBBLE")),
		Map.entry("dripwater", List.of("DRIPPING_WATER", "DRIP_WATER")),
		Map.entry("driplava", List.of("DRIPPING_LAVA", "DRIP_LAVA")),
		Map.entry("happyvillager", List.of("HAPPY_VILLAGER", "VILLAGER_HAPPY")),
		Map.entry("angryvillager", List.of("ANGRY_VILLAGER", "VILLAGER_ANGRY")),
		Map.entry("enchantmenttable", List.of("ENCHANT", "ENCHANTMENT_TABLE")),
		Map.entry("townaura", List.of("MYCELIUM", "TOWN_AURA")),
		Map.entry("fireworksspark", List.of("FIREWORK", "FIREWORKS_SPARK")),
		Map.entry("slime", List.of("ITEM_SLIME", "SLIME")),
		Map.entry("totem", List.of("TOTEM_OF_UNDYING", "TOTEM")),
		Map.entry("suspended", List.of("UNDERWATER", "SUSPENDED")),
		Map.entry("depthsuspend", List.of("UNDERWATER", "SUSPENDED_DEPTH")),
		Map.entry("footstep", List.of("CRIT")));

	/**
	 * Cache keyed by the normalised name, holding `Optional.empty()` for names that resolved to
	 * nothing so a miss is not retried by reflection; every distinct name ever asked for adds one
	 * entry, and the concurrent map lets `computeIfAbsent` run from any thread.
	 */
	private static final Map<String, Optional<Particle>> FOUND = new ConcurrentHashMap<>();

	/** Resolve a particle by either its old mechanic name or its current constant name. */
	static Optional<Particle> particle(String name) {
		// Null becomes the empty key, and the prefix is stripped wherever it appears, so "
		// Minecraft:RedDust " becomes "reddust".
		String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
		return FOUND.computeIfAbsent(key, k -> {
			// Each mapped list puts the newer constant name first and the older one second, so
			// whichever exists on the running server is taken; an unmapped name is tried as its
			// own uppercase form, e.g. "flame" as FLAME.
			List<String> tries = PARTICLES.getOrDefault(k, List.of(k.toUpperCase(Locale.ROOT)));
			for (String constant : tries) {
				Object value = constant(Particle.class, constant);
				if (value instanceof Particle particle) {
					return Optional.of(particle);
				}
			}
			return Optional.empty();
		});
	}

	/**
	 * Reads a public static field by name; a missing field or any reflective or runtime failure
	 * yields null, which callers treat as "no such constant".
	 */
	private static Object constant(Class<?> type, String name) {
		try {
			return type.getField(name).get(null);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	static void particle(SkillRuntime runtime, Location at, String name, int amount, double dx, double dy, double dz,
			double speed, String colour, float size, String material) {
		World world = at.getWorld();
		Optional<Particle> found = particle(name);
		// A location without a world is dropped silently, before any warning is logged.
		if (world == null) return;
		if (found.isEmpty()) {
			runtime.warnOnce("particle:" + name, "No particle " + name + " (a mob skill's particles{p=...}).");
			return;
		}
		Particle particle = found.get();
		// The particle's data type picks the extra object, and each branch supplies a default when
		// the skill gave nothing usable: red dust of size at least 0.1, white colour, and stone
		// for a material that is missing, unknown or of the wrong kind.
		Class<?> data = particle.getDataType();
		Object extra = null;
		if (data == Particle.DustOptions.class) {
			extra = new Particle.DustOptions(Color.fromRGB(rgb(colour).orElse(0xFF0000)),
				Math.max(0.1f, size));
		} else if (data == Color.class) {
			extra = Color.fromRGB(rgb(colour).orElse(0xFFFFFF));
		} else if (data == BlockData.class) {
			Material block = material == null ? null : Material.matchMaterial(material);
			extra = (block == null || !block.isBlock() ? Material.STONE : block).createBlockData();
		} else if (data == ItemStack.class) {
			Material item = material == null ? null : Material.matchMaterial(material);
			extra = new ItemStack(item == null || !item.isItem() ? Material.STONE : item);
		} else if (data == Float.class) {
			extra = 0f;
		} else if (data == Integer.class) {
			extra = 0;
		} else if (data != Void.class) {
			runtime.warnOnce("particledata:" + name, "Particle " + name + " needs data this cannot make up; skipped.");
			return;
		}
		// The amount is clamped to 0..500, so -3 spawns 0 and 1000 spawns 500.
		int count = Math.max(0, Math.min(500, amount));
		world.spawnParticle(particle, at, count, dx, dy, dz, speed, extra);
	}

	/**
	 * Returns false only for a blank name or a world-less location; a vanilla key is played and
	 * reported true even if the client knows no such sound.
	 */
	static boolean sound(SkillRuntime runtime, Location at, String name, float volume, float pitch) {
		if (name == null || name.isBlank()) return false;
		if (at.getWorld() == null) return false;
		String written = name.trim();
		// A colon after the first character with a namespace other than minecraft marks a content
		// sound; if it does not parse or the host has no info for it, playback falls through to
		// the vanilla path with the same text.
		if (written.indexOf(':') > 0 && !written.startsWith("minecraft:")) {
			Optional<ContentId> id = ContentId.parse(written.toLowerCase(Locale.ROOT));
			if (id.isPresent() && runtime.host.sounds().info(id.get()).isPresent()) {
				return runtime.host.sounds().playAt(at, id.get(), volume, pitch);
			}
		}
		String key = written;
		// Text with an underscore but no dot is tried as a `Sound` constant, so ENTITY_ZOMBIE_HURT
		// is played by its key path entity.zombie.hurt; if no constant matches, the text itself is
		// used.
		if (written.indexOf('.') < 0 && written.indexOf('_') > 0) {
			Object sound = constant(Sound.class, written.toUpperCase(Locale.ROOT));
			if (sound instanceof Keyed keyed) key = keyed.getKey().getKey();
		}
		at.getWorld().playSound(at, key.toLowerCase(Locale.ROOT), SoundCategory.HOSTILE, volume, pitch);
		return true;
	}

	/** A colour as {@code r,g,b}, {@code #rrggbb}, or a name. */
	static Optional<Integer> rgb(String text) {
		if (text == null || text.isBlank()) return Optional.empty();
		String t = text.trim().toLowerCase(Locale.ROOT);
		try {
			// Comma form needs at least three parts, ignores any extras, and masks each to 8 bits:
			// "255,128,0" gives 0xFF8000 and "300,0,0" gives 0x2C0000; a non-integer part lands in
			// the catch and yields empty.
			if (t.contains(",")) {
				String[] parts = t.split(",");
				if (parts.length < 3) return Optional.empty();
				int r = Integer.parseInt(parts[0].trim());
				int g = Integer.parseInt(parts[1].trim());
				int b = Integer.parseInt(parts[2].trim());
				return Optional.of(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
			}
			// The hash is optional, but exactly six hex digits are required, so "#ff8000" gives
			// 0xFF8000 while "fff" falls through to the name lookup and ends up empty.
			if (t.startsWith("#")) t = t.substring(1);
			if (t.length() == 6 && t.matches("[0-9a-f]{6}")) return Optional.of(Integer.parseInt(t, 16));
		} catch (NumberFormatException bad) {
			return Optional.empty();
		}
		return switch (t) {
			case "red" -> Optional.of(0xFF0000);
			case "green" -> Optional.of(0x00FF00);
			case "blue" -> Optional.of(0x0000FF);
			case "yellow" -> Optional.of(0xFFFF00);
			case "purple" -> Optional.of(0x8000FF);
			case "orange" -> Optional.of(0xFF8000);
			case "white" -> Optional.of(0xFFFFFF);
			case "black" -> Optional.of(0x000000);
			case "aqua" -> Optional.of(0x00FFFF);
			default -> Optional.empty();
		};
	}

	/** An item named as a material or a {@code namespace:name} content id. */
	static ItemStack stack(SkillRuntime runtime, String item, int amount) {
		if (item == null || item.isBlank()) return null;
		// A content id whose namespace is not minecraft is built by the host; if the host cannot
		// create it, the result is null rather than a fallback material.
		Optional<ContentId> id = ContentId.parse(item.trim().toLowerCase(Locale.ROOT));
		if (id.isPresent() && !"minecraft".equals(id.get().namespace())) {
			return runtime.host.items().create(id.get(), amount).orElse(null);
		}
		// Everything else is matched as a material from the trimmed original text; an unknown
		// material or a non-item such as a pure block gives null.
		Material material = Material.matchMaterial(item.trim());
		return material == null || !material.isItem() ? null : new ItemStack(material, amount);
	}
}
