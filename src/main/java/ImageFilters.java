/**
 * Fills each opaque pixel of a row-major image with one color and clears transparent ones to 0,
 * stepping the color by 8 per channel after each row into a vertical gradient whose direction the
 * flags set and reverse once.
 */
public final class ImageFilters {
	public static int counter = 0;

	// Cada color RGB contiene 3 canales, cada uno de 8 bits; esta funcion
	// aclara u oscurece uno de esos canales en 8 unidades
	private static int adjustChannel(int color, int shift, boolean lighten) {
		int channel = (color >> shift) & 0xff;
		if (lighten) {
			// A channel too close to the limit is left unchanged rather than clamped, e.g. 250
			// stays 250 when lightening.
			if (channel + 8 <= 255)
				channel += 8;
		} else {
			if (channel >= 8)
				channel -= 8;
		}

		return channel << shift;
	}

	private static int adjustColor(int color, boolean lighten) {
		return (color & (0xff << 24)) | adjustChannel(color, 16, lighten)
				| adjustChannel(color, 8, lighten)
				| adjustChannel(color, 0, lighten);
	}

	private static boolean hasFlag(int flags, int value) {
		return (flags & value) != 0;
	}

	public static void transformPixels(int[] pixels, int width, int height,
			int color, int flags) {
		int y = 0;
		int x = 0;
		int pixels_index = 0;
		boolean lighten;
		int reverseRow = height >> 1;

		// The static counter advances on each call, so the turning row moves down one row per call
		// and wraps at height.
		if (hasFlag(flags, 4096))
			reverseRow = counter++ % height;
		else
			reverseRow--;

		lighten = !hasFlag(flags, 1) && !hasFlag(flags, 4);

		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				pixels[pixels_index + x] = ((pixels[pixels_index + x] & (0xff << 24)) == 0) ? 0
						: color;
			}
			color = adjustColor(color, lighten);

			if ((hasFlag(flags, 4096) || hasFlag(flags, 4) || hasFlag(
					flags, 8))
					&& y == reverseRow)
				lighten = !lighten;

			pixels_index += width;
		}
	}
}
