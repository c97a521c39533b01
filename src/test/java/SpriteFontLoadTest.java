/*
 * Checks that SpriteFont.load turns byte images built with FontBytes into drawable frames: bitmap
 * and PNG-sheet fonts, every palette format and pixel encoding, palette switching and release, and
 * the load flags. Each test starts the headless lcdui device and resets the static render state
 * first, so settings left by other tests do not apply. Results are read back from images drawn by
 * Lcdui.text, or from getPixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteFontLoadTest {
	@Before
	public void reset() {
		Lcdui.start();
		SpriteFont.resetRenderState();
	}

	static SpriteFont load(byte[] data, int offset, int paletteId, int flags) {
		SpriteFont font = new SpriteFont();
		font.load(data, offset, paletteId, flags);
		return font;
	}

	// One frame of 2x1 pixels, codes 0 and 1, in the given palette.
	static byte[] twoPixels(int format, int... palette) {
		return FontBytes.frames(FontBytes.FRAMES | FontBytes.PARTS | FontBytes.GLYPHS | FontBytes.BITMAP,
				new int[] { 2, 1 }).glyphSets(new int[][] { { 2, 1 } }, 0).palettes(format, palette)
				.pixels(0x5602, FontBytes.codes(0, 1)).bytes();
	}

	@Test
	public void loadsBitmapFontAndBuildsFrameImages() {
		SpriteFont font = load(FontBytes.textFont(), 0, 0, 0);
		Image image = Lcdui.text(font, "A");
		// 'A' is a 4x6 block from (0,0) to (3,5) in palette 0's red; x 4 and y 6 lie outside it
		// and stay black.
		assertEquals(FontBytes.RED, Lcdui.pixel(image, 0, 0));
		assertEquals(FontBytes.RED, Lcdui.pixel(image, 3, 5));
		assertEquals(0xFF000000, Lcdui.pixel(image, 4, 0));
		assertEquals(0xFF000000, Lcdui.pixel(image, 0, 6));
		// palette 1 was not built and its codes are released
		assertEquals(0, Lcdui.lit(Lcdui.text(font, "^1A")));

		// With flag 4 the codes are kept, so buildImages can still build palette 1 after the load
		// and ^1 draws green.
		font = load(FontBytes.textFont(), 0, 0, 4);
		font.buildImages(1, 0, -1, -1);
		assertEquals(FontBytes.GREEN, Lcdui.pixel(Lcdui.text(font, "^1A"), 0, 0));
	}

	@Test
	public void loadsPaletteSheetAndCutsFramesOut() {
		// 4x2 sheet; frame 1 is x 1..3 of row 1, where only the middle pixel has colour 1 and colour
		// 0 (green) is transparent
		byte[] png = FontBytes.png(4, 2, 2, FontBytes.codes(1, 0, 0, 0, 0, 0, 1, 0));
		int[][] frames = { { 0, 0, 1, 1 }, { 1, 1, 3, 1 } };
		FontBytes f = FontBytes.frames(FontBytes.FRAMES | FontBytes.POSITIONS | FontBytes.PARTS | FontBytes.GLYPHS
				| FontBytes.SHEET, frames).glyphSets(frames, 0, 1).u16(png.length).raw(png).u8(2, 2);
		int[][] colours = { { 0, 0xFF, 0, 0xFF, 0, 0 }, { 0, 0xFF, 0, 0, 0, 0xFF } };
		for (int[] rgb : colours)
			f.raw(FontBytes.chunkBody("PLTE", FontBytes.codes(rgb))).raw(FontBytes.chunkBody("tRNS", FontBytes.codes(0, 0xFF)));
		SpriteFont font = load(f.bytes(), 0, -1, 0);

		Image image = Lcdui.text(font, "!");
		assertEquals(0xFF000000, Lcdui.pixel(image, 0, 0));
		assertEquals(0xFFFF0000, Lcdui.pixel(image, 1, 0));
		assertEquals(0xFF000000, Lcdui.pixel(image, 2, 0));
		assertEquals(1, Lcdui.lit(image));
		assertEquals(0xFF0000FF, Lcdui.pixel(Lcdui.text(font, "^1!"), 1, 0));

		// only the requested palette gets a sheet
		assertEquals(0, Lcdui.lit(Lcdui.text(load(f.bytes(), 0, 1, 0), "!")));
	}

	@Test
	public void getPixelsDecodesTheFirstFrame() {
		int[] pixels = load(FontBytes.textFont(), 0, 0, 4).getPixels(1);
		assertEquals(18, pixels.length);
		// The 18 entries are the 3x6 space frame, whose codes are all 0, and RGB565 entry 0xF81F
		// expands to the transparent 0x00F800F8.
		assertEquals(0x00F800F8, pixels[17]);
	}

	@Test
	public void palettesSwitchAndRelease() {
		SpriteFont font = load(FontBytes.textFont(), 0, -1, 0);
		font.setPaletteIndex(1);
		assertEquals(FontBytes.GREEN, Lcdui.pixel(Lcdui.text(font, "A"), 0, 0));
		font.releaseImages();
		assertEquals(0, Lcdui.lit(Lcdui.text(font, "A")));
		font.setPaletteIndex(2);
		// Index 2 is past the two palettes, so it falls back to 0, and palette 0 draws again after
		// the release.
		assertEquals(0, font.paletteIndex);
		assertEquals(FontBytes.RED, Lcdui.pixel(Lcdui.text(font, "A"), 0, 0));
		font.clear();
		try {
			font.getCharWidth('A');
			fail("glyph records released");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void paletteFormatsExpandToArgb() {
		// {format, entry 0, entry 1, ARGB 0, ARGB 1}; entry 0 is transparent
		int[][] cases = {
				{ FontBytes.RGBA4444, 0x0F00, 0xF8A3, 0x00FF0000, 0xFF88AA33 },
				{ FontBytes.RGB565, 0xF81F, 0xFFFF, 0x00F800F8, 0xFFF8FCF8 },
				{ FontBytes.ARGB8888, 0x00102030, 0xFF405060, 0x00102030, 0xFF405060 },
				{ FontBytes.ARGB1555, 0x7FFF, 0xFC00, 0x00F8F8F8, 0xFFF80000 } };
		// Worked: RGBA4444 0xF8A3 repeats each nibble into a byte, giving FF 88 AA 33, while
		// RGB565 shifts its fields up without filling the low bits, so 0xFFFF gives F8 FC F8.
		for (int[] c : cases)
			assertArrayEquals(new int[] { c[3], c[4] }, load(twoPixels(c[0], c[1], c[2]), 0, -1, 4).getPixels(0));
	}

	@Test
	public void pixelEncodingsDecodeTheSameFrame() {
		// colours 1,0,1,1,0,0,1,0 in a 4x2 frame
		Object[][] encodings = {
				{ 0x5602, FontBytes.codes(1, 0, 1, 1, 0, 0, 1, 0) },
				{ 0x0200, FontBytes.codes(0xB2) },
				{ 0x0400, FontBytes.codes(0x45, 0x04) },
				{ 0x1600, FontBytes.codes(0x10, 0x11, 0x00, 0x10) },
				{ 0x64F0, FontBytes.codes(0x01, 0x00, 0x11, 0x10, 0x01, 0x00) },
				{ 0x27F1, FontBytes.codes(1, 0, 0x82, 1, 0x82, 0, 1, 0) },
				{ 0x56F2, FontBytes.codes(0x82, 1, 0, 0x02, 1, 0x02, 0, 0x82, 1, 0) } };
		int[] palette = new int[16];
		palette[1] = 0xF800;
		int r = FontBytes.RED, b = 0xFF000000;
		// Every encoding must decode to the same eight pixels; the packed forms hold them as
		// single bits from the top (0xB2), as 2-bit pairs (0x45 0x04) and as nibbles.
		for (Object[] e : encodings) {
			byte[] data = FontBytes.frames(FontBytes.FRAMES | FontBytes.PARTS | FontBytes.GLYPHS | FontBytes.BITMAP,
					new int[] { 4, 2 }).glyphSets(new int[][] { { 4, 2 } }, 0).palettes(FontBytes.RGB565, palette)
					.pixels((Integer) e[0], (byte[]) e[1]).bytes();
			assertArrayEquals(Integer.toHexString((Integer) e[0]), new int[] { r, b, r, r, b, b, r, b },
					load(data, 0, 0, 4).getPixels(0));
		}
	}

	@Test
	public void loadFlags() {
		// flag 2: the lead byte where the font starts; 1 keeps palettes packed, 0 expands them
		byte[] font = twoPixels(FontBytes.RGBA4444, 0, 0xF8A3);
		// The font is copied from index 3, so offset 2 points at the lead byte; the second case
		// still expands with lead[0] set to 1, so only the byte at the offset counts.
		byte[] lead = new byte[font.length + 3];
		lead[2] = 1;
		System.arraycopy(font, 0, lead, 3, font.length);
		assertEquals(0xF8A3, load(lead, 2, 0, 2 | 4).getPixels(0)[1]);
		lead[0] = 1;
		lead[2] = 0;
		assertEquals(0xFF88AA33, load(lead, 2, 0, 2 | 4).getPixels(0)[1]);
		font = FontBytes.textFont();
		// flag 8: raw, so frames are decoded when drawn; flag 32 also stops that
		assertEquals(FontBytes.RED, Lcdui.pixel(Lcdui.text(load(font, 0, 0, 8), "A"), 0, 0));
		assertEquals(0, Lcdui.lit(Lcdui.text(load(font, 0, 0, 32), "A")));
	}
}
