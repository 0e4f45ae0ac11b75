/*
 * Turns a raw JSON recipe into a VfxRecipe in which every value is whitelisted or clamped against
 * the limits, sprites and preset palettes that VfxData supplies, and records a note in problems
 * for each thing it rejects. clean reads the duration first, then custom palettes, then layers,
 * then recipe-level sounds and finally the loop. Each layer goes through layer, which takes either
 * a mote path or a sprite path and builds Tracks, Copies and Sounds with the coercion helpers.
 * Those helpers follow JavaScript-like number and string conversion. toJson writes the cleaned
 * recipe back out with optional fields only when set, and spritesUsed and soundKeys derive
 * summaries from the same layers.
 */
package ai.resourcepack.engine.core.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Normalises raw recipe JSON into a whitelisted, clamped, shape-safe recipe.
 * A keyframe track is a sorted {@code [time, value, ease?]} list; a layer is a
 * sprite or a mote launcher and never both.
 */
public final class VfxRecipe {
	/**
	 * Ease names a keyframe may carry; any other third entry is stored as null, and trackJson then
	 * leaves it off.
	 */
	static final String[] EASES = { "linear", "in", "out", "inout", "back", "step" };
	/**
	 * Exactly six hex digits after the hash, so shorthand like #abc fails; hex lower-cases any
	 * value that passes.
	 */
	private static final Pattern HEX = Pattern.compile("^#[0-9a-fA-F]{6}$");
	/**
	 * A lower-case letter, then up to 23 letters, digits or underscores, so names are 1 to 24
	 * characters long; matched after trimming and lower-casing.
	 */
	private static final Pattern PALETTE_KEY = Pattern.compile("^[a-z][a-z0-9_]{0,23}$");
	// Loose shape only: any sane id shape, namespaced or not, is accepted.
	private static final Pattern SOUND = Pattern.compile("^[a-z0-9_.:/-]{1,96}$");

	/**
	 * A constant track is a single vector; a keyframed track is a sorted list of
	 * times with a vector and optional easing each.
	 */
	static final class Track {
		/** Non-null means constant. */
		final double[] constant;
		/** Non-null (aligned with {@link #values} and {@link #eases}) means keyed. */
		final double[] times;
		/**
		 * Each entry is whatever the Reader returned: three numbers for vector tracks, and one or
		 * three for scale, so lengths may differ between keys.
		 */
		final double[][] values;
		/**
		 * A null entry means the key gave no ease or one not in EASES.
		 */
		final String[] eases;

		Track(double[] constant) {
			this.constant = constant;
			this.times = null;
			this.values = null;
			this.eases = null;
		}

		Track(double[] times, double[][] values, String[] eases) {
			this.constant = null;
			this.times = times;
			this.values = values;
			this.eases = eases;
		}

		/** True when the track changes over time. */
		boolean keyed() {
			// Relies on the two constructors leaving exactly one of constant and times non-null.
			return constant == null;
		}
	}

	/** Positional copies of a layer. */
	static final class Copies {
		/**
		 * Between 1 and lim.copies(); the boxed and array fields stay null when their key was
		 * absent, so copiesJson can leave them out.
		 */
		int count;
		double[] arc;
		Double radius;
		double[] step;
		Double scaleStep;
		double[] scatter;
		boolean randomYaw;
		Double stagger;
		Double jitter;
		Integer seed;
	}

	/** A sound cue, at a point in the effect and optionally where it happens. */
	static final class Sound {
		/**
		 * A tick clamped to 0..lim.duration(), not to the recipe's own duration.
		 */
		int t;
		String sound;
		Double volume;
		Double pitch;
		double[] at;
	}

	/** A named colour set. */
	static final class Palette {
		/**
		 * Each colour is a lower-cased #rrggbb string.
		 */
		String deep;
		String mid;
		String bright;
	}

	/** One timeline item: a sprite that keys, or a mote launcher (never both). */
	static final class Layer {
		/**
		 * Trimmed and cut to 40 characters; null when blank or not a string.
		 */
		String name;
		int start;
		int end;
		/**
		 * A preset or custom name, or sun; set to null for a sprite whose registry entry has
		 * colour() false.
		 */
		String palette;
		Copies copies;
		List<Sound> sounds;

		// sprite layer
		String sprite;
		boolean billboard;
		boolean faceMotion;
		Track pos;
		Track rot;
		double[] spin;
		Track scale;
		Track fade;
		boolean shuffle;
		Double flicker;

		// mote layer
		boolean motes;
		String kind;
		Integer burst;
		Double rate;
		double[] at;
		String shape;
		/**
		 * A bare number is expanded to three equal values; sizeNumber remembers this so toJson
		 * writes a number again.
		 */
		double[] size;
		boolean sizeNumber;
		double[] dir;
		double spread;
		double[] speed;
		Double gravity;
		double drag;
		Double swirl;
		double[] toward;
		Double pull;
		double[] moteScale;
		/**
		 * Set only for streak motes.
		 */
		Double length;
		double[] life;
	}

	/** Effect duration in ticks. */
	int duration;
	/** Looped section {@code [from, to]} in ticks, or {@code null}. */
	int[] loop;
	/**
	 * Holds only custom palettes, never presets; LinkedHashMap keeps the input order for toJson.
	 */
	final Map<String, Palette> palettes = new LinkedHashMap<>();
	final List<Layer> layers = new ArrayList<>();
	/** Recipe-level sounds, apart from the layers' own. */
	List<Sound> sounds;
	/**
	 * Appended to by clean, layer and paletteOf; problems() hands out an unmodifiable copy.
	 */
	private final List<String> problems = new ArrayList<>();

	private VfxRecipe() {
	}

	public int duration() {
		return duration;
	}

	public List<String> problems() {
		return List.copyOf(problems);
	}

	public int[] loopSection() {
		// A clone, so callers can't change the stored section.
		return loop == null ? null : loop.clone();
	}

	/** True when at least one layer will draw something. */
	public boolean drawable() {
		// A layer is only added after it passed its sprite or mote checks, so any entry counts.
		return !layers.isEmpty();
	}

	/** Clamps and whitelists a raw recipe into a shape-safe recipe. */
	public static VfxRecipe clean(JsonElement raw) {
		VfxData data = VfxData.get();
		VfxData.Limits lim = data.limits();
		VfxRecipe out = new VfxRecipe();
		// Input that is not an object is read as an empty object: every field falls to its default
		// and no layer survives.
		JsonObject r = raw != null && raw.isJsonObject() ? raw.getAsJsonObject() : new JsonObject();

		// Duration before everything: layer and loop times clamp against it.
		int duration = integer(r.get("duration"), 10, lim.duration(), 60);
		out.duration = duration;

		JsonElement rawPalettes = r.get("palettes");
		if (rawPalettes != null && rawPalettes.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : rawPalettes.getAsJsonObject().entrySet()) {
				// The cap counts kept palettes only, so rejected entries don't take up a slot.
				if (out.palettes.size() >= lim.palettes())
					break;
				String k = e.getKey().trim().toLowerCase(Locale.ROOT);
				// Preset names are refused so a custom palette can't shadow a preset.
				if (!PALETTE_KEY.matcher(k).matches() || data.isPresetPalette(k)) {
					out.problems.add("palette \"" + e.getKey() + "\" needs a lower-case name that isn't a preset's");
					continue;
				}
				// A value that is not an object reads as empty and then fails the colour check
				// below.
				JsonObject p = e.getValue() != null && e.getValue().isJsonObject() ? e.getValue().getAsJsonObject()
						: new JsonObject();
				String deep = hex(p.get("deep"));
				String mid = hex(p.get("mid"));
				String bright = hex(p.get("bright"));
				if (deep == null || mid == null || bright == null) {
					out.problems.add("palette \"" + e.getKey() + "\" needs deep, mid and bright as #rrggbb");
					continue;
				}
				Palette pal = new Palette();
				pal.deep = deep;
				pal.mid = mid;
				pal.bright = bright;
				out.palettes.put(k, pal);
			}
		}

		JsonElement rawLayers = r.get("layers");
		JsonArray list = rawLayers != null && rawLayers.isJsonArray() ? rawLayers.getAsJsonArray() : new JsonArray();
		if (list.size() > lim.layers())
			out.problems.add("only the first " + lim.layers() + " layers are kept");
		// The index passed on is the raw array position, so problem notes match the input; entries
		// that are not objects are dropped without a note.
		for (int index = 0; index < Math.min(list.size(), lim.layers()); index++) {
			JsonElement rawLayer = list.get(index);
			if (rawLayer == null || !rawLayer.isJsonObject())
				continue;
			// Palettes are already filled in here, so a layer may name a custom one.
			Layer layer = out.layer(rawLayer.getAsJsonObject(), index, duration, data);
			if (layer != null)
				out.layers.add(layer);
		}
		if (out.layers.isEmpty())
			out.problems.add("nothing in it can be drawn");

		out.sounds = sounds(r.get("sounds"), lim);

		// A bare number gives an equal pair and is always dropped. With duration 60, [5, 6] rounds
		// to ticks one apart and is dropped, while [50, 90] clamps to [50, 60] and is kept.
		if (defined(r, "loop")) {
			double[] p = pair(r.get("loop"), 0, duration, new double[] { 0, duration });
			int start = (int) VfxMath.round(p[0]);
			int end = (int) VfxMath.round(p[1]);
			if (end - start >= 2)
				out.loop = new int[] { start, end };
			else
				out.problems.add("a loop needs a start and an end at least two ticks apart; it was left out");
		}
		return out;
	}

	/**
	 * Reads the fields both kinds share first, then returns null with a note when a motes layer
	 * launches nothing or a sprite layer names an unknown sprite.
	 */
	private Layer layer(JsonObject l, int index, int duration, VfxData data) {
		VfxData.Limits lim = data.limits();
		double reach = lim.reach();
		Layer layer = new Layer();
		layer.name = text(l.get("name"), 40);
		// start lies within 0..duration; a given end lies between start+1 and lim.duration(), so
		// it may run past the recipe's duration.
		layer.start = integer(l.get("start"), 0, duration, 0);
		layer.end = integer(l.get("end"), layer.start + 1, lim.duration(), duration);
		layer.palette = paletteOf(l.get("palette"), index, data);
		layer.copies = copies(l.get("copies"), lim);
		layer.sounds = sounds(l.get("sounds"), lim);

		// Only the exact string motes takes this path; anything else, absent included, is read as
		// a sprite layer.
		if ("motes".equals(string(l.get("type")))) {
			layer.motes = true;
			String kind = string(l.get("kind"));
			layer.kind = "streak".equals(kind) || "tumble".equals(kind) ? kind : "glow";
			String sprite = string(l.get("sprite"));
			// Kept only if the registry knows it; moteSprite uses it for tumble motes.
			layer.sprite = data.sprite(sprite).isPresent() ? sprite : null;
			String shape = string(l.get("shape"));
			layer.shape = "sphere".equals(shape) || "ring".equals(shape) || "disc".equals(shape) || "box".equals(shape)
					? shape
					: "point";
			Integer burst = defined(l, "burst") ? integer(l.get("burst"), 0, lim.motes(), 0) : null;
			Double rate = defined(l, "rate") ? num(l.get("rate"), 0, 8, 0) : null;
			// Both absent, or both zero, means nothing would ever be launched, so the layer is
			// rejected.
			if ((burst == null || burst == 0) && (rate == null || rate == 0.0)) {
				problems.add("layer " + index + ": a motes layer needs burst or rate, or it starts nothing");
				return null;
			}
			// A zero is stored as null so toJson leaves the field off.
			layer.burst = burst != null && burst != 0 ? burst : null;
			layer.rate = rate != null && rate != 0.0 ? rate : null;
			layer.at = vec(l.get("at"), -reach, reach, new double[] { 0, 1, 0 });
			if (defined(l, "size")) {
				JsonElement size = l.get("size");
				// A JSON number, not a numeric string, expands to a cube; size stays null when the
				// key is absent.
				if (isNumber(size)) {
					double s = num(size, 0, reach, 1);
					layer.size = new double[] { s, s, s };
					layer.sizeNumber = true;
				} else {
					layer.size = vec(size, 0, reach, new double[] { 1, 1, 1 });
				}
			}
			if (defined(l, "dir"))
				layer.dir = vec(l.get("dir"), -1, 1, new double[] { 0, 1, 0 });
			// Spread defaults to 0.2 when a direction is given and to 1 when it is not.
			layer.spread = num(l.get("spread"), 0, 1, defined(l, "dir") ? 0.2 : 1);
			layer.speed = pair(l.get("speed"), 0, 4, new double[] { 0.1, 0.3 });
			if (defined(l, "gravity"))
				layer.gravity = num(l.get("gravity"), -0.5, 0.5, 0);
			layer.drag = num(l.get("drag"), 0, 1, 0.9);
			if (defined(l, "swirl"))
				layer.swirl = num(l.get("swirl"), -2, 2, 0);
			// pull is read only together with toward, so a lone pull is ignored.
			if (defined(l, "toward")) {
				layer.toward = vec(l.get("toward"), -reach, reach, new double[] { 0, 1, 0 });
				layer.pull = num(l.get("pull"), 0, 2, 0.05);
			}
			// The default range depends on kind: streaks are thinner than glow and tumble motes.
			layer.moteScale = pair(l.get("scale"), 0.02, 8, "streak".equals(layer.kind) ? new double[] { 0.08, 0.15 }
					: new double[] { 0.15, 0.35 });
			if ("streak".equals(layer.kind))
				layer.length = num(l.get("length"), 0.1, 8, 1.2);
			// A min and max lifetime pair in 1..lim.duration(), with reversed halves swapped by
			// pair.
			layer.life = pair(l.get("life"), 1, lim.duration(), new double[] { 10, 20 });
			return layer;
		}

		String sprite = string(l.get("sprite"));
		if (data.sprite(sprite).isEmpty()) {
			// The raw value is quoted as jsString renders it: undefined when the key is missing
			// and null for a JSON null.
			problems.add("layer " + index + ": no sprite called \""
					+ (l.has("sprite") ? jsString(l.get("sprite")) : "undefined") + "\"");
			return null;
		}
		layer.sprite = sprite;
		layer.billboard = isTrue(l.get("billboard"));
		// Billboarding wins: face motion is dropped when both are set.
		layer.faceMotion = "motion".equals(string(l.get("face"))) && !layer.billboard;
		// pos is always present and defaults to the origin.
		layer.pos = track(l.get("pos"), vecValue(-reach, reach), lim, new double[] { 0, 0, 0 });
		if (defined(l, "rot"))
			layer.rot = track(l.get("rot"), vecValue(-3600, 3600), lim, new double[] { 0, 0, 0 });
		if (defined(l, "spin"))
			layer.spin = vec(l.get("spin"), -90, 90, new double[] { 0, 0, 0 });
		double maxScale = lim.scale();
		// A finite JSON number gives a one-element uniform scale, anything else must be a
		// three-vector, so [[0,1],[10,[1,2,1]]] keeps both keys.
		layer.scale = track(l.get("scale"), raw -> {
			if (isNumber(raw) && Double.isFinite(raw.getAsDouble()))
				return new double[] { num(raw, 0, maxScale, 1) };
			return vecValue(0, maxScale).read(raw);
		}, lim, new double[] { 1 });
		if (defined(l, "fade"))
			layer.fade = track(l.get("fade"), raw -> isNumber(raw) && Double.isFinite(raw.getAsDouble())
					? new double[] { num(raw, 0, 1, 0) }
					: null, lim, new double[] { 0 });
		layer.shuffle = isTrue(l.get("shuffle"));
		if (defined(l, "flicker"))
			layer.flicker = num(l.get("flicker"), 0, 0.9, 0);
		// Done last, so a warning paletteOf added still stands even though the palette is then
		// discarded.
		if (!data.spriteOf(sprite).colour())
			layer.palette = null;
		return layer;
	}

	/**
	 * A missing, non-string or blank value quietly gives sun; only an unknown name is noted as a
	 * problem.
	 */
	private String paletteOf(JsonElement raw, int index, VfxData data) {
		String p = raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()
				? raw.getAsString().trim().toLowerCase(Locale.ROOT)
				: "";
		if (p.isEmpty())
			return "sun";
		if (data.isPresetPalette(p) || palettes.containsKey(p))
			return p;
		problems.add("layer " + index + ": no palette called \"" + jsString(raw) + "\"; it is drawn in sun");
		return "sun";
	}

	private static Copies copies(JsonElement raw, VfxData.Limits lim) {
		// An array passes this check but is read as an empty object, so it always ends up with no
		// copies.
		if (raw == null || !(raw.isJsonObject() || raw.isJsonArray()))
			return null;

		JsonObject r = raw.isJsonObject() ? raw.getAsJsonObject() : new JsonObject();
		int count = integer(r.get("count"), 1, lim.copies(), 1);
		// One copy without scatter, random yaw or radius adds nothing, so null is returned; arc,
		// step or scaleStep on their own don't keep it.
		if (count <= 1 && !defined(r, "scatter") && !isTrue(r.get("randomYaw")) && !defined(r, "radius"))
			return null;

		double reach = lim.reach();
		Copies c = new Copies();
		c.count = count;
		if (defined(r, "arc"))
			c.arc = pair(r.get("arc"), -720, 720, new double[] { 0, 360 });
		if (defined(r, "radius"))
			c.radius = num(r.get("radius"), 0, reach, 0);
		if (defined(r, "step"))
			c.step = vec(r.get("step"), -reach, reach, new double[] { 0, 0, 0 });
		if (defined(r, "scaleStep"))
			c.scaleStep = num(r.get("scaleStep"), -0.5, 2, 0);
		if (defined(r, "scatter"))
			c.scatter = vec(r.get("scatter"), 0, reach, new double[] { 0, 0, 0 });
		c.randomYaw = isTrue(r.get("randomYaw"));
		if (defined(r, "stagger"))
			c.stagger = num(r.get("stagger"), 0, 60, 0);
		if (defined(r, "jitter"))
			c.jitter = num(r.get("jitter"), 0, 60, 0);
		if (defined(r, "seed"))
			c.seed = integer(r.get("seed"), 0, 1e6, 0);
		return c;
	}

	private static List<Sound> sounds(JsonElement raw, VfxData.Limits lim) {
		// An array entry passes the shape check but reads as an empty object, so its empty id
		// fails SOUND and is skipped.
		if (raw == null || !raw.isJsonArray())
			return null;
		List<Sound> out = new ArrayList<>();
		for (JsonElement el : raw.getAsJsonArray()) {
			if (el == null || !(el.isJsonObject() || el.isJsonArray()))
				continue;
			JsonObject r = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
			String sound = string(r.get("sound"));
			// The prefix is stripped after lower-casing, so an upper-case prefix goes too; other
			// namespaces are kept.
			sound = sound == null ? "" : sound.trim().toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
			if (!SOUND.matcher(sound).matches())
				continue; // silently drop ids that aren't sound-shaped
			Sound s = new Sound();
			s.t = integer(r.get("t"), 0, lim.duration(), 0);
			s.sound = sound;
			if (defined(r, "volume"))
				s.volume = num(r.get("volume"), 0, 4, 1);
			if (defined(r, "pitch"))
				s.pitch = num(r.get("pitch"), 0.5, 2, 1);
			if (defined(r, "at"))
				s.at = vec(r.get("at"), -lim.reach(), lim.reach(), new double[] { 0, 0, 0 });
			out.add(s);
			// Stops once lim.sounds() entries are kept; skipped entries don't count.
			if (out.size() >= lim.sounds())
				break;
		}
		// An empty result becomes null so toJson leaves the key off.
		return out.isEmpty() ? null : out;
	}

	/**
	 * Wraps {@link #vec} as a {@link Reader}: anything other than an array of
	 * exactly 3 values that read as finite numbers produces no value.
	 */
	private static Reader vecValue(double lo, double hi) {
		return raw -> {
			if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() != 3)
				return null;
			for (JsonElement n : raw.getAsJsonArray())
				if (!Double.isFinite(jsNumber(n)))
					return null;
			return vec(raw, lo, hi, new double[] { 0, 0, 0 });
		};
	}

	/** Reads one track value, or {@code null} when the raw value names none. */
	private interface Reader {
		double[] read(JsonElement raw);
	}

	/**
	 * A track drops key entries that name no value, sorts its keys by
	 * time, and falls back to {@code fallback} when it names no value at
	 * all.
	 */
	private static Track track(JsonElement raw, Reader value, VfxData.Limits lim, double[] fallback) {
		// Only the first element decides: [1,2,3] is a constant vector, while [[0,[1,2,3]]] is
		// keyed; a constant that reads as nothing takes fallback.
		if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() <= 0
				|| !raw.getAsJsonArray().get(0).isJsonArray()) {
			double[] v = value.read(raw);
			return new Track(v != null ? v : fallback);
		}
		List<double[]> values = new ArrayList<>();
		List<Double> times = new ArrayList<>();
		List<String> eases = new ArrayList<>();
		for (JsonElement k : raw.getAsJsonArray()) {
			// Entries that are not arrays or have fewer than two items are skipped without a note.
			if (!k.isJsonArray() || k.getAsJsonArray().size() < 2)
				continue;
			JsonArray key = k.getAsJsonArray();
			double[] v = value.read(key.get(1));
			if (v == null)
				continue;
			// The time clamps to 0..lim.duration(), not the recipe's duration, and defaults to 0.
			times.add(num(key.get(0), 0, lim.duration(), 0));
			values.add(v);
			String ease = key.size() > 2 ? string(key.get(2)) : null;
			eases.add(ease != null && List.of(EASES).contains(ease) ? ease : null);
			// The key cap counts kept keys only.
			if (values.size() >= lim.keys())
				break;
		}
		// Every key dropped means the track becomes the constant fallback.
		if (values.isEmpty())
			return new Track(fallback);
		Integer[] order = new Integer[values.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Indices are sorted instead of rows; Arrays.sort on objects is stable, so times [10, 2,
		// 2] give order [1, 2, 0] and equal times keep input order.
		Arrays.sort(order, (a, b) -> Double.compare(times.get(a), times.get(b)));
		double[] t = new double[order.length];
		double[][] v = new double[order.length][];
		String[] e = new String[order.length];
		for (int i = 0; i < order.length; i++) {
			t[i] = times.get(order[i]);
			v[i] = values.get(order[i]);
			e[i] = eases.get(order[i]);
		}
		return new Track(t, v, e);
	}

	// --- primitive coercion, after JavaScript's rules ----------------------------

	private static double jsNumber(JsonElement raw) {
		// An absent value is NaN and JSON null is 0; booleans give 1 or 0, strings go through
		// stringNumber, an empty array gives 0, a one-element array reads its element as text, and
		// other arrays or objects give NaN. For example ["4"] is 4 and [true] is NaN.
		if (raw == null)
			return Double.NaN;
		if (raw.isJsonNull())
			return 0;
		if (raw.isJsonPrimitive()) {
			JsonPrimitive p = raw.getAsJsonPrimitive();
			if (p.isBoolean())
				return p.getAsBoolean() ? 1 : 0;
			if (p.isNumber())
				return p.getAsDouble();
			return stringNumber(p.getAsString());
		}
		if (raw.isJsonArray()) {
			JsonArray a = raw.getAsJsonArray();
			if (a.isEmpty())
				return 0;
			return a.size() == 1 ? jsNumber(a.get(0).isJsonArray() ? a.get(0) : new JsonPrimitive(jsString(a.get(0))))
					: Double.NaN;
		}
		return Double.NaN;
	}

	/**
	 * Blank text is 0, hex goes through Long, and decimals, exponents or Infinity go through
	 * Double; "1e3" is 1000, "0x1F" is 31 and "1,5" is NaN. A hex value too long for a long throws
	 * and becomes NaN.
	 */
	private static double stringNumber(String s) {
		String t = s.strip();
		if (t.isEmpty())
			return 0;
		try {
			if (t.matches("^0[xX][0-9a-fA-F]+$"))
				return Long.parseLong(t.substring(2), 16);
			if (!t.matches("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)$"))
				return Double.NaN;
			return Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}

	/**
	 * Strings come back raw and other values as their JSON text.
	 */
	private static String jsString(JsonElement raw) {
		if (raw == null)
			return "undefined";
		if (raw.isJsonNull())
			return "null";
		if (raw.isJsonPrimitive())
			return raw.getAsString();
		return raw.toString();
	}

	private static boolean defined(JsonObject o, String key) {
		// A key present with JSON null still counts, so "gravity": null sets gravity to its
		// fallback 0 rather than leaving it unset.
		return o.has(key);
	}

	private static boolean isNumber(JsonElement raw) {
		// Only JSON numbers count; numeric strings do not.
		return raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber();
	}

	private static boolean isTrue(JsonElement raw) {
		// Only a JSON true counts; the string "true" does not.
		return raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isBoolean() && raw.getAsBoolean();
	}

	private static String string(JsonElement raw) {
		return raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString() ? raw.getAsString() : null;
	}

	private static String hex(JsonElement raw) {
		String s = string(raw);
		return s != null && HEX.matcher(s).matches() ? s.toLowerCase(Locale.ROOT) : null;
	}

	private static String text(JsonElement raw, int max) {
		String s = string(raw);
		if (s == null)
			return null;
		String t = s.strip();
		t = t.length() > max ? t.substring(0, max) : t;
		return t.isEmpty() ? null : t;
	}

	/**
	 * Reads a number from a recipe value, NaN if it names none, fallback for NaN,
	 * then clamp.
	 */
	static double num(JsonElement raw, double lo, double hi, double fallback) {
		// Unlike jsNumber, booleans, null and arrays read as NaN. The fallback is returned without
		// clamping, so num("7", 0, 4, 1) is 4 but a missing value gives exactly 1.
		double n = isNumber(raw) ? raw.getAsDouble()
				: raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()
						? stringNumber(raw.getAsString())
						: Double.NaN;
		if (!Double.isFinite(n))
			return fallback;
		return Math.min(hi, Math.max(lo, n));
	}

	static int integer(JsonElement raw, double lo, double hi, double fallback) {
		// Rounding goes through VfxMath.round after clamping, and a missing value yields the
		// rounded fallback.
		return (int) VfxMath.round(num(raw, lo, hi, fallback));
	}

	static double[] vec(JsonElement raw, double lo, double hi, double[] fallback) {
		// Each element falls back on its own: [1, "x", 9] with range -5..5 and fallback zeros
		// gives [1, 0, 5].
		if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() != 3)
			return fallback.clone();
		JsonArray a = raw.getAsJsonArray();
		return new double[] { num(a.get(0), lo, hi, fallback[0]), num(a.get(1), lo, hi, fallback[1]),
				num(a.get(2), lo, hi, fallback[2]) };
	}

	/**
	 * A {min, max} pair; a bare number is a constant pair, otherwise reversed
	 * halves are swapped.
	 */
	static double[] pair(JsonElement raw, double lo, double hi, double[] fallback) {
		if (isNumber(raw)) {
			double n = num(raw, lo, hi, fallback[0]);
			return new double[] { n, n };
		}
		if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() != 2)
			return fallback.clone();
		double a = num(raw.getAsJsonArray().get(0), lo, hi, fallback[0]);
		double b = num(raw.getAsJsonArray().get(1), lo, hi, fallback[1]);
		// For example [5, 1] in 0..4 clamps to 4 and 1 and comes back as [1, 4].
		return a <= b ? new double[] { a, b } : new double[] { b, a };
	}

	// --- derived facts ------------------------------------------------------------

	/** Every distinct [sprite, palette] pair the layers use, resolved against the registry. */
	List<String[]> spritesUsed() {
		// Keys join sprite and palette with a bar; the palette is null for non-colour sprites and
		// sun when a colour sprite has none.
		VfxData data = VfxData.get();
		Map<String, String[]> seen = new LinkedHashMap<>();
		for (Layer layer : layers) {
			String sprite = layer.motes ? moteSprite(layer) : layer.sprite;
			String palette = data.spriteOf(sprite).colour() ? layer.palette != null ? layer.palette : "sun" : null;
			seen.put(sprite + "|" + palette, new String[] { sprite, palette });
		}
		return new ArrayList<>(seen.values());
	}

	static String moteSprite(Layer layer) {
		// Glow and streak motes use fixed sprite names; tumble motes use their chosen sprite, or
		// petal.
		return "glow".equals(layer.kind) ? "glow"
				: "streak".equals(layer.kind) ? "streak" : layer.sprite != null ? layer.sprite : "petal";
	}

	/** Every sound key the recipe would play. */
	List<String> soundKeys() {
		// Duplicates are kept, recipe sounds first and then each layer's in order.
		List<String> keys = new ArrayList<>();
		if (sounds != null) {
			sounds.forEach(s -> keys.add(s.sound));
		}
		for (Layer layer : layers) {
			if (layer.sounds != null) {
				layer.sounds.forEach(s -> keys.add(s.sound));
			}
		}
		return keys;
	}

	// --- the cleaned recipe, as JSON ------------------------------------------------

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		// Format marker for the written recipe.
		o.addProperty("v", 1);
		o.addProperty("duration", duration);
		if (loop != null) {
			// This local shadows the field, hence this.loop below.
			JsonArray loop = new JsonArray();
			loop.add(this.loop[0]);
			loop.add(this.loop[1]);
			o.add("loop", loop);
		}
		if (!palettes.isEmpty()) {
			JsonObject p = new JsonObject();
			palettes.forEach((k, pal) -> {
				JsonObject one = new JsonObject();
				one.addProperty("deep", pal.deep);
				one.addProperty("mid", pal.mid);
				one.addProperty("bright", pal.bright);
				p.add(k, one);
			});
			o.add("palettes", p);
		}
		JsonArray ls = new JsonArray();
		for (Layer l : layers) {
			JsonObject j = new JsonObject();
			j.addProperty("type", l.motes ? "motes" : "sprite");
			if (l.name != null)
				j.addProperty("name", l.name);
			j.addProperty("start", l.start);
			j.addProperty("end", l.end);
			if (l.palette != null)
				j.addProperty("palette", l.palette);
			if (l.copies != null)
				j.add("copies", copiesJson(l.copies));
			if (l.sounds != null)
				j.add("sounds", soundsJson(l.sounds));
			if (l.motes) {
				j.addProperty("kind", l.kind);
				if (l.sprite != null)
					j.addProperty("sprite", l.sprite);
				if (l.burst != null)
					j.addProperty("burst", l.burst);
				if (l.rate != null)
					j.addProperty("rate", l.rate);
				j.add("at", vecJson(l.at));
				j.addProperty("shape", l.shape);
				if (l.size != null)
					j.add("size", l.sizeNumber ? new JsonPrimitive(l.size[0]) : vecJson(l.size));
				if (l.dir != null)
					j.add("dir", vecJson(l.dir));
				j.addProperty("spread", l.spread);
				j.add("speed", vecJson(l.speed));
				if (l.gravity != null)
					j.addProperty("gravity", l.gravity);
				j.addProperty("drag", l.drag);
				if (l.swirl != null)
					j.addProperty("swirl", l.swirl);
				if (l.toward != null) {
					j.add("toward", vecJson(l.toward));
					j.addProperty("pull", l.pull);
				}
				// Mote scale goes out under the same key scale that sprite layers use for their
				// track.
				j.add("scale", vecJson(l.moteScale));
				if (l.length != null)
					j.addProperty("length", l.length);
				j.add("life", vecJson(l.life));
			} else {
				j.addProperty("sprite", l.sprite);
				if (l.billboard)
					j.addProperty("billboard", true);
				if (l.faceMotion)
					j.addProperty("face", "motion");
				j.add("pos", trackJson(l.pos));
				if (l.rot != null)
					j.add("rot", trackJson(l.rot));
				if (l.spin != null)
					j.add("spin", vecJson(l.spin));
				j.add("scale", trackJson(l.scale));
				if (l.fade != null)
					j.add("fade", trackJson(l.fade));
				if (l.shuffle)
					j.addProperty("shuffle", true);
				if (l.flicker != null)
					j.addProperty("flicker", l.flicker);
			}
			ls.add(j);
		}
		o.add("layers", ls);
		if (sounds != null)
			o.add("sounds", soundsJson(sounds));
		return o;
	}

	private static JsonElement valueJson(double[] v) {
		// One-element values go out as bare numbers, which the scale reader accepts again.
		return v.length == 1 ? new JsonPrimitive(v[0]) : vecJson(v);
	}

	private static JsonArray vecJson(double[] v) {
		JsonArray a = new JsonArray();
		for (double d : v)
			a.add(d);
		return a;
	}

	private static JsonElement trackJson(Track t) {
		// Constant tracks are written as the bare value; keyed ones as a list of [time, value]
		// with the ease added only when set.
		if (!t.keyed())
			return valueJson(t.constant);
		JsonArray keys = new JsonArray();
		for (int i = 0; i < t.times.length; i++) {
			JsonArray k = new JsonArray();
			k.add(t.times[i]);
			k.add(valueJson(t.values[i]));
			if (t.eases[i] != null)
				k.add(t.eases[i]);
			keys.add(k);
		}
		return keys;
	}

	private static JsonObject copiesJson(Copies c) {
		JsonObject j = new JsonObject();
		// count is always written; other fields appear only when set.
		j.addProperty("count", c.count);
		if (c.arc != null)
			j.add("arc", vecJson(c.arc));
		if (c.radius != null)
			j.addProperty("radius", c.radius);
		if (c.step != null)
			j.add("step", vecJson(c.step));
		if (c.scaleStep != null)
			j.addProperty("scaleStep", c.scaleStep);
		if (c.scatter != null)
			j.add("scatter", vecJson(c.scatter));
		if (c.randomYaw)
			j.addProperty("randomYaw", true);
		if (c.stagger != null)
			j.addProperty("stagger", c.stagger);
		if (c.jitter != null)
			j.addProperty("jitter", c.jitter);
		if (c.seed != null)
			j.addProperty("seed", c.seed);
		return j;
	}

	private static JsonArray soundsJson(List<Sound> sounds) {
		JsonArray a = new JsonArray();
		for (Sound s : sounds) {
			JsonObject j = new JsonObject();
			j.addProperty("t", s.t);
			j.addProperty("sound", s.sound);
			if (s.volume != null)
				j.addProperty("volume", s.volume);
			if (s.pitch != null)
				j.addProperty("pitch", s.pitch);
			if (s.at != null)
				j.add("at", vecJson(s.at));
			a.add(j);
		}
		return a;
	}
}
