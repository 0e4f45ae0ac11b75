package ai.resourcepack.engine.core.scoreboard;

import java.awt.image.BufferedImage;

/**
 * The panel drawn behind one scoreboard, as drawables stitched end to end: a
 * {@linkplain #left left} cap, {@linkplain #middle middle} tiles of widths
 * 1, 2, 4, &hellip; pixels, and a {@linkplain #right right} cap.
 *
 * <p>Nine-sliced: the corners and the border keep their size, so only the flat
 * middle repeats as a line grows wider.
 *
 * <p>A panel is either computed from its colours, radius, border and stripe,
 * or cut from an authored {@code texture}. Either way, where the client draws
 * its own black box behind the title and the lines, the shipped pixels are
 * adjusted so that the two together look like the wanted colour.
 */
public final class ScoreboardPanel {

	/** Number of {@linkplain #middle middle} tiles; tile {@code i} is {@code 1 << i} wide. */
	public static final int MIDDLES = 8;

	/** Glyphs per panel: both caps and every middle tile. */
	public static final int GLYPHS = 10;

	/** The left cap. */
	public static final int LEFT = 0;
	/** The right cap. */
	public static final int RIGHT = 1;
	/** The first middle tile; tile {@code i} is {@code FIRST_MIDDLE + i}. */
	public static final int FIRST_MIDDLE = 2;

	/** Side margin, in pixels. */
	static final int BOX_SIDE = 2;

	//  geometry

	/** Pixel rows of the title, and of each line. */
	static final int TITLE_ROWS = 9;
	static final int LINE_ROWS = 9;

	/** Opacity of the black box the client draws behind the title row. */
	static final double TITLE_BOX = 0.4;

	/** Opacity of the black box the client draws behind each line. */
	static final double BODY_BOX = 0.3;

	/** Below this alpha a pixel is dropped entirely. */
	private static final double FAINTEST = 0.1;

	private final int lines;
	private final int padTop, padRight, padBottom, padLeft;
	private final int radius, fill, border, borderWidth, header, stripe, stripeWidth;
	private final String texture;
	private final int sliceTop, sliceRight, sliceBottom, sliceLeft;

	/** Subpixel samples per axis of an anti-aliased corner: 4&times;4, 16 probes. */
	private static final int SAMPLES = 4;

	private ScoreboardPanel(Builder from) {
		this.lines = Math.max(1, from.lines);
		this.padTop = Math.max(0, from.padTop);
		this.padRight = Math.max(0, from.padRight);
		this.padBottom = Math.max(0, from.padBottom);
		this.padLeft = Math.max(0, from.padLeft);
		this.radius = Math.max(0, from.radius);
		this.fill = from.fill;
		this.border = from.border;
		// A fully transparent border colour means no border, so its width becomes 0; any visible
		// border is at least 1 pixel wide.
		this.borderWidth = (from.border >>> 24) == 0 ? 0 : Math.max(1, from.borderWidth);
		this.header = from.header;
		this.stripe = from.stripe;
		// The stripe follows the same rule as the border: transparent means width 0, visible means
		// at least 1 pixel.
		this.stripeWidth = (from.stripe >>> 24) == 0 ? 0 : Math.max(1, from.stripeWidth);
		// A blank path counts as no texture, and the stored path is trimmed.
		this.texture = from.texture == null || from.texture.isBlank() ? null : from.texture.trim();
		this.sliceTop = Math.max(0, from.sliceTop);
		this.sliceRight = Math.max(0, from.sliceRight);
		this.sliceBottom = Math.max(0, from.sliceBottom);
		this.sliceLeft = Math.max(0, from.sliceLeft);
	}

	/** Builds a panel. */
	public static final class Builder {

		int lines = 1;

		int padTop = 5, padRight = 5, padBottom = 5, padLeft = 5;

		int radius = 3;

		/** Default fill colour. */
		int fill = 0xC710121A;

		int border, borderWidth = 1;

		/** Title strip behind the heading line; {@code 0} for none. */
		int header;

		/** Strip painted down the board's left edge; {@code 0} for none. */
		int stripe;

		/** Width of the left-edge stripe. */
		int stripeWidth = 2;

		/** Texture path, or {@code null} for none. */
		String texture;

		/** Nine-slice margins of the texture, in pixels. */
		int sliceTop = 4, sliceRight = 4, sliceBottom = 4, sliceLeft = 4;

		/** Lines the panel reserves height for. */
		public Builder lines(int count) {
			this.lines = count;
			return this;
		}

		/** Padding around the text on each side, in pixels. */
		public Builder padding(int top, int right, int bottom, int left) {
			this.padTop = top;
			this.padRight = right;
			this.padBottom = bottom;
			this.padLeft = left;
			return this;
		}

		/** Corner radius, in pixels; {@code 0} for square. */
		public Builder radius(int pixels) {
			this.radius = pixels;
			return this;
		}

		/** Fill colour, as {@code 0xAARRGGBB}. */
		public Builder fill(int argb) {
			this.fill = argb;
			return this;
		}

		/** Border colour, as {@code 0xAARRGGBB}, and its width in pixels. */
		public Builder border(int argb, int width) {
			this.border = argb;
			this.borderWidth = width;
			return this;
		}

		/** Title-strip colour as {@code 0xAARRGGBB}; {@code 0} for none. */
		public Builder header(int argb) {
			this.header = argb;
			return this;
		}

		/** Left-edge stripe colour as {@code 0xAARRGGBB} and width; {@code 0} for none. */
		public Builder stripe(int argb, int width) {
			this.stripe = argb;
			this.stripeWidth = width;
			return this;
		}

		/**
		 * An authored texture instead of the computed panel, with its nine-slice
		 * margins: the outer bands keep their size and the middle stretches.
		 */
		public Builder texture(String path, int top, int right, int bottom, int left) {
			this.texture = path;
			this.sliceTop = top;
			this.sliceRight = right;
			this.sliceBottom = bottom;
			this.sliceLeft = left;
			return this;
		}

		public ScoreboardPanel build() {
			return new ScoreboardPanel(this);
		}

	}

	public static Builder builder() {
		return new Builder();
	}


	//  anatomy


	/** The authored texture, or {@code null} when there is none. */
	public String texture() {
		return texture;
	}

	/** Pixels the panel juts out past the <em>left</em> edge of its line. */
	public int outLeft() {
		// With the default padding of 5 the panel juts out 3 pixels.
		return Math.max(0, padLeft - BOX_SIDE);
	}

	/** Pixels the panel rises above the title row, at least the corner room. */
	public int outTop() {
		// Defaults: padTop 5 gives 4, and corner room for radius 3 gives 2, so the result is 4.
		return Math.max(Math.max(0, padTop - 1), cornerRoom());
	}

	/** Pixels the panel hangs below the last row, at least the corner room. */
	public int outBottom() {
		// Defaults: padBottom 5 gives 3, which already exceeds the corner room of 2.
		return Math.max(Math.max(0, padBottom - 2), cornerRoom());
	}

	/**
	 * Rows kept above and below the text for the rounded corners of a computed
	 * panel; a texture needs none.
	 */
	private int cornerRoom() {
		// Radius 3 reserves ceil(1.8) = 2 rows.
		return texture != null ? 0 : (int) Math.ceil(radius * 0.6);
	}

	/** Pixels the panel juts out past the <em>right</em> edge of its line. */
	public int extraRight() {
		return Math.max(0, padRight - BOX_SIDE);
	}

	public int height() {
		// The single row after the title is counted here; with defaults and one line, 4 + 9 + 1 +
		// 9 + 3 = 26.
		return outTop() + TITLE_ROWS + 1 + LINE_ROWS * lines + outBottom();
	}

	/** The ascent that places the panel where {@link #outTop()} says it belongs. */
	public int ascent() {
		// The ascent tracks outTop; with the default of 4 it is 12.
		return 8 + outTop();
	}

	/**
	 * Width of the left cap: at least the part outside the line and the corner
	 * radius, and at least the border plus stripe so the stripe stays whole.
	 */
	public int leftWidth() {
		if (texture != null) {
			return Math.max(1, Math.max(sliceLeft, outLeft()));
		}
		// Defaults have no border or stripe, so this is max(3, 3, 0) = 3.
		return Math.max(1, Math.max(Math.max(outLeft(), radius), borderWidth + stripeWidth));
	}

	/** Width of the right cap. */
	public int rightWidth() {
		if (texture != null) {
			return Math.max(1, sliceRight);
		}
		// Defaults give max(3, 0) = 3.
		return Math.max(1, Math.max(radius, borderWidth));
	}

	/** Pixel width of the {@code index}-th middle tile. */
	public static int middleWidth(int index) {
		// Indexes 0 to MIDDLES - 1 give widths 1 to 128 pixels.
		return 1 << index;
	}

	/** Total panel width for a middle of {@code width} pixels. */
	public int widthFor(int width) {
		// With the default outLeft of 3, this is width + 7.
		return outLeft() + BOX_SIDE + width + BOX_SIDE;
	}

	/** The narrowest content the panel can be drawn around, given both caps. */
	public int narrowest() {
		// Defaults give 3 + 3 - 3 - 4 = -1, which is clamped to 0.
		return Math.max(0, leftWidth() + rightWidth() - outLeft() - 4);
	}


	//  imagery


	/**
	 * The left cap, {@link #leftWidth()}&times;{@link #height()}. A texture is
	 * cut from its columns; anything else is painted from the panel's own rules.
	 */
	public BufferedImage left(BufferedImage source) {
		int width = leftWidth();
		BufferedImage out = new BufferedImage(width, height(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height(); y++) {
				out.setRGB(x, y, shipped(Column.LEFT, x, y, source));
			}
		}
		return anchored(out);
	}

	/** The right cap, as {@link #left(BufferedImage)} and {@code rightWidth}&times;{@code height}. */
	public BufferedImage right(BufferedImage source) {
		int width = rightWidth();
		BufferedImage out = new BufferedImage(width, height(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height(); y++) {
				// The right cap is painted mirrored: index 0 is its outer, rightmost column.
				out.setRGB(x, y, shipped(Column.RIGHT, width - 1 - x, y, source));
			}
		}
		return anchored(out);
	}

	/** The {@code index}-th middle tile, {@linkplain #middleWidth(int)}&times;{@link #height()}. */
	public BufferedImage middle(int index, BufferedImage source) {
		int width = middleWidth(index);
		BufferedImage out = new BufferedImage(width, height(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height(); y++) {
			// Every column of a middle tile is identical, so each row is computed once and copied
			// across.
			int argb = shipped(Column.MIDDLE, 0, y, source);
			for (int x = 0; x < width; x++) {
				out.setRGB(x, y, argb);
			}
		}
		return anchored(out);
	}

	/** Which part a column is; they slice the texture differently. */
	private enum Column { LEFT, MIDDLE, RIGHT }

	/**
	 * The pixel a drawable ships: the wanted colour, adjusted where the client's
	 * black box sits behind the title or a line so that the two together read
	 * as the wanted colour.
	 *
	 * @param index  column counted from the outer edge of a cap
	 * @param y      row within the drawable
	 * @param source the authored texture, or {@code null} for the computed drawable
	 */
	private int shipped(Column column, int index, int y, BufferedImage source) {
		int wanted = source == null ? drawn(column, index, y)
				: cut(column, index, y, source);
		// the part of the left cap outside the line has no box behind it
		boolean insideColumn = column != Column.LEFT || index >= outLeft();
		if (!insideColumn) {
			return visible(wanted);
		}
		int row = y - outTop();
		// Rows above the title or below the last line have no box; the row right after the title
		// gets the body box.
		if (row < 0 || row >= TITLE_ROWS + 1 + LINE_ROWS * lines) {
			return visible(wanted);
		}
		return over(wanted, row < TITLE_ROWS ? TITLE_BOX : BODY_BOX);
	}

	/** Zero a pixel too faint to keep, and {@code argb} otherwise. */
	private static int visible(int argb) {
		// With FAINTEST at 0.1, alpha values of 25 or less are dropped.
		return (argb >>> 24) / 255.0 < FAINTEST ? 0 : argb;
	}

	/**
	 * The pixel which, drawn over a black box of opacity {@code box}, looks as
	 * {@code wanted} does over nothing; {@code 0} when that leaves it too faint.
	 *
	 * <p>The box already covers {@code box} of the background, so the pixel
	 * needs alpha {@code 1 - (1 - alpha) / (1 - box)}, and its colour is
	 * brightened by {@code alpha / needed} to keep the same weight.
	 */
	static int over(int wanted, double box) {
		double alpha = (wanted >>> 24) / 255.0;
		// The default fill alpha of 199/255 (about 0.78) over BODY_BOX needs 1 - 0.22/0.7, about
		// 0.686 (a = 175); over TITLE_BOX it needs about 0.633 (a = 161). An alpha below the box's
		// own opacity makes this negative.
		double needed = 1 - (1 - alpha) / (1 - box);

		if (needed < FAINTEST) {
			return 0; // the box alone is close enough
		}

		// needed never exceeds 1 because alpha never does, so a stays within 0 to 255.
		int a = (int) Math.round(needed * 255);
		int r = lift(wanted >> 16 & 0xff, alpha, needed);
		int g = lift(wanted >> 8 & 0xff, alpha, needed);
		int b = lift(wanted & 0xff, alpha, needed);


		return a << 24 | r << 16 | g << 8 | b;
	}

	/** One channel of {@link #over}. */
	private static int lift(int channel, double alpha, double needed) {
		// alpha / needed is at least 1, so channels brighten and are clamped at 255. For example,
		// red 16 with 0.78 / 0.686 becomes 18.
		return (int) Math.max(0, Math.min(255, Math.round(channel * alpha / needed)));
	}

	/**
	 * A pixel of the computed panel: anti-aliased corners, then the border,
	 * then the inside.
	 */
	private int drawn(Column column, int index, int y) {
		int height = height();
		// A middle tile never touches a side, so only the distance to the top or bottom decides
		// its pixels.
		int fromSide = column == Column.MIDDLE ? Integer.MAX_VALUE : index;
		int fromEnd = Math.min(y, height - 1 - y);

		// inside the square corner, only the arc decides between fill and out
		if (fromSide < radius && fromEnd < radius) {
			return corner(column, index, y, fromSide, fromEnd);
		}

		// The border runs along the top, bottom and outer side; middle tiles only get the top and
		// bottom bands.
		if (borderWidth > 0 && (fromEnd < borderWidth || fromSide < borderWidth)) {
			return border;
		}

		return inside(column, index, y);
	}

	/** The colour at a pixel inside the panel: stripe, title strip, or fill. */
	private int inside(Column column, int index, int y) {
		// The border test in drawn runs first, so the stripe fills columns borderWidth to
		// borderWidth + stripeWidth - 1.
		if (column == Column.LEFT && stripeWidth > 0 && index < borderWidth + stripeWidth) {
			return stripe;
		}

		// The header covers everything from the top edge down through the title row, including the
		// rows above the title.
		if (header >>> 24 != 0 && y < outTop() + TITLE_ROWS) {
			return header;
		}

		return fill;
	}

	/**
	 * A corner pixel, sampled on a {@link #SAMPLES}&times;{@link #SAMPLES} grid:
	 * alpha is the share of samples inside the arc, and where border and fill
	 * both fall in the pixel their colours blend by coverage.
	 */
	private int corner(Column column, int index, int y, int fromSide, int fromEnd) {
		int within = inside(column, index, y);
		double a = 0, r = 0, g = 0, b = 0;

		for (int sx = 0; sx < SAMPLES; sx++) {
			for (int sy = 0; sy < SAMPLES; sy++) {
				// The arc's centre sits radius pixels in from both edges. Samples are taken at
				// 0.125, 0.375, 0.625 and 0.875 within the pixel.
				double dx = radius - fromSide - (sx + 0.5) / SAMPLES;
				double dy = radius - fromEnd - (sy + 0.5) / SAMPLES;
				double distance = Math.sqrt(dx * dx + dy * dy);
				if (distance > radius) {
					continue; // outside the panel: its alpha is 0, whatever the fill is
				}

				// Samples within borderWidth of the arc take the border colour.
				int argb = borderWidth > 0 && distance > radius - borderWidth
						? border : within;
				// Channels are summed weighted by alpha, so dividing by a later gives an
				// alpha-weighted average colour.
				double alpha = (argb >>> 24) / 255.0;
				a += alpha;
				r += (argb >> 16 & 0xff) * alpha;
				g += (argb >> 8 & 0xff) * alpha;
				b += (argb & 0xff) * alpha;
			}
		}

		// This covers pixels whose samples all fall outside the arc or are all transparent.
		if (a <= 0) return 0;

		// For example, 8 of 16 samples of an opaque fill give alpha 128.
		int alpha = (int) Math.round(a / (SAMPLES * SAMPLES) * 255);
		return alpha << 24
				| (int) Math.round(r / a) << 16
				| (int) Math.round(g / a) << 8
				| (int) Math.round(b / a);
	}

	/**
	 * A pixel of the authored texture, nine-sliced: {@code sliceLeft} columns of
	 * the left band, {@code sliceRight} of the right band, and the middle taken
	 * from the texture's centre column.
	 */
	private int cut(Column column, int index, int y, BufferedImage source) {
		int width = source.getWidth();
		int rows = source.getHeight();

		// The bands are clipped to the texture. For a width of 16 with slices 4 and 4: left 4,
		// right 4, centre 4 + 8/2 = 8.
		int left = Math.min(sliceLeft, width);
		int right = Math.min(sliceRight, Math.max(0, width - left));
		int centre = Math.min(width - 1, left + Math.max(0, width - left - right) / 2);

		int x;
		if (column == Column.LEFT) {
			// Cap columns beyond the band repeat the centre column, as the middle does.
			x = index < left ? index : centre;
		} else if (column == Column.RIGHT) {
			x = index < right ? width - 1 - index : centre;
		} else {
			x = centre;
		}

		// vertical: the outer bands carry their full height, the middle stretches
		int height = height();
		int top = Math.min(sliceTop, rows);
		int bottom = Math.min(sliceBottom, Math.max(0, rows - top));
		int sourceY;
		if (y < top) {
			sourceY = y;
		} else if (y >= height - bottom) {
			// The bottom band is anchored to the texture's last rows: y = height - 1 reads row
			// rows - 1.
			sourceY = rows - (height - y);
		} else {
			int span = Math.max(1, height - top - bottom);
			int from = Math.max(1, rows - top - bottom);
			// The middle rows are stretched nearest-neighbour. For 16 texture rows, slices 4/4 and
			// height 26: from 8, span 18, and y = 21 reads 4 + 17 * 8 / 18 = 11.
			sourceY = top + Math.min(from - 1, (y - top) * from / span);
		}

		// Both coordinates are clamped so that textures smaller than the slices still read a real
		// pixel.
		return source.getRGB(Math.max(0, Math.min(width - 1, x)),
				Math.max(0, Math.min(rows - 1, sourceY)));
	}

	/**
	 * A drawable whose last column is fully transparent gets one nearly
	 * invisible pixel there, so its full width is kept.
	 */
	private static BufferedImage anchored(BufferedImage image) {
		// Only the last column is checked.
		int x = image.getWidth() - 1;
		for (int y = 0; y < image.getHeight(); y++) {
			if (image.getRGB(x, y) >>> 24 != 0) {
				return image;
			}
		}
		// This pixel is set after visible() has run, so it is never dropped for being faint.
		image.setRGB(x, 0, 0x01000000);
		return image;
	}
}
