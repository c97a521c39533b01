import static org.junit.Assert.*;

import org.junit.Test;

public class FiltersTest {
	static final int C = 0xFF808080, O = 0xFF123456;

	static int[] column(int height) {
		int[] pixels = new int[height];
		java.util.Arrays.fill(pixels, 0xFF000000);
		return pixels;
	}

	static int[] outline(int direction) {
		OutlineRenderer.pixels = null;
		OutlineRenderer.outlineColor = O;
		OutlineRenderer.applyOutline(new int[] { 0, 0, 0, 0, C, 0, 0, 0, 0 }, 3, direction);
		assertEquals(5, OutlineRenderer.size);
		return OutlineRenderer.pixels;
	}

	@Test
	public void filtersPixelsOnTheirOwn() {
		int[] pixels = { 0xFF000000, 0, 0xFF000000, 0xFF000000 };
		ImageFilters.transformPixels(pixels, 2, 2, 0xFF808080, 0);
		assertArrayEquals(new int[] { C, 0, 0xFF888888, 0xFF888888 }, pixels);

		int[] out = outline(4);
		assertEquals(C, out[12]);
		assertEquals(O, out[7]);
		assertEquals(O, out[11]);
		assertEquals(O, out[13]);
		assertEquals(O, out[17]);
		assertEquals(0, out[6]);
	}

	@Test
	public void gradientFlags() {
		// {flags, the step of each row's grey from the one before (+8 lighter, -8 darker)}; 4 and 8
		// reverse after row 2, the middle row minus one
		int[][] cases = {
				{ 0, 8, 8, 8, 8, 8 },
				{ 1, -8, -8, -8, -8, -8 },
				{ 4, -8, -8, -8, 8, 8 },
				{ 8, 8, 8, 8, -8, -8 } };
		for (int[] c : cases) {
			int[] pixels = column(6);
			ImageFilters.transformPixels(pixels, 1, 6, C, c[0]);
			for (int y = 1; y < 6; y++)
				assertEquals("flags " + c[0] + " row " + y, c[y], (pixels[y] & 0xFF) - (pixels[y - 1] & 0xFF));
		}
		// flag 4096 reverses at a row that moves on with every call
		ImageFilters.counter = 2;
		int[] pixels = column(6);
		ImageFilters.transformPixels(pixels, 1, 6, C, 4096);
		assertEquals(0x98, pixels[3] & 0xFF);
		assertEquals(0x90, pixels[4] & 0xFF);
		ImageFilters.transformPixels(pixels = column(6), 1, 6, C, 4096);
		assertEquals(0xA0, pixels[4] & 0xFF);
		// channels near the ends stay put instead of clamping
		ImageFilters.transformPixels(pixels = column(2), 1, 2, 0xFFFA0500, 0);
		assertEquals(0xFFFA0D08, pixels[1]);
		ImageFilters.transformPixels(pixels = column(2), 1, 2, 0xFFFA0500, 1);
		assertEquals(0xFFF20500, pixels[1]);
	}

	@Test
	public void outlineDirections() {
		// direction 0 to 3: one shadow pixel down-right, down-left, up-left, up-right of (2,2)
		int[] shadow = { 18, 16, 6, 8 };
		for (int d = 0; d < 4; d++) {
			int[] out = outline(d);
			for (int i = 0; i < out.length; i++)
				assertEquals("direction " + d + " cell " + i, i == 12 ? C : i == shadow[d] ? O : 0, out[i]);
		}
	}
}
