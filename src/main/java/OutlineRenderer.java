/**
 * Copies a square sprite into a static buffer with a one-pixel empty border, then paints
 * outlineColor onto transparent neighbours of its non-zero pixels, either on all four sides or as
 * a single diagonal shadow.
 */
public final class OutlineRenderer {

	public static int[] pixels = null;
	public static int size;
	public static int outlineColor = 0xffdf2db6;

	private static void allocate(int size_in) {
		size = size_in + 2;
		pixels = new int[size * size];
	}

	// direction 4 outlines all four neighbours; 0-3 add a single diagonal shadow
	public static void applyOutline(int[] pixels_in, int size_in, int direction) {
		int y, x;
		int srcIndex;
		int destIndex;

		if (pixels == null)
			allocate(size_in);

		for (x = 0; x < pixels.length; x++)
			pixels[x] = 0;

		srcIndex = 0;
		// Starts at row 1, column 1 of the bordered buffer; e.g. size_in 4 gives size 6 and start
		// index 7, so every neighbour offset stays inside the 36 ints.
		destIndex = size + 1;

		for (y = 0; y < size_in; y++) {
			for (x = 0; x < size_in; x++) {
				if (pixels_in[srcIndex + x] != 0) {
					pixels[destIndex + x] = pixels_in[srcIndex + x];
					if (direction == 4) {
						markOutline(destIndex + x - 1);
						markOutline(destIndex + x + 1);
						markOutline(destIndex + x - size);
						markOutline(destIndex + x + size);
					} else if (direction == 0)
						markOutline(destIndex + x + size + 1);
					else if (direction == 1)
						markOutline(destIndex + x + size - 1);

					else if (direction == 2)
						markOutline(destIndex + x - size - 1);
					else if (direction == 3)
						markOutline(destIndex + x - size + 1);
				}
			}
			srcIndex += size_in;
			destIndex += size;
		}
	}

	private static void markOutline(int i) {
		if ((pixels[i] & (0xff << 24)) == 0)
			pixels[i] = outlineColor;
	}
}
