/*
 * Builds sprite fonts byte by byte with FontBytes and checks how SpriteFont places frames through
 * point sets, glyph sets and part records. It also checks how tint, fade and fadeLevel change the
 * colours of frames. Render state, fadeLevel and Diagnostics.drawingDisabled are reset after each
 * test, as tests set them and later drawing would use whatever was left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpriteFontSpriteTest {
	static final int BLACK = 0xFF000000, RED = FontBytes.RED, GREEN = FontBytes.GREEN, BLUE = 0xFF0000F8;

	@Before
	public void reset() {
		Lcdui.start();
		SpriteFont.resetRenderState();
	}

	@After
	public void restore() {
		SpriteFont.resetRenderState();
		SpriteFont.fadeLevel = -1;
		Diagnostics.drawingDisabled = false;
	}

	// Frame 0 is 2x1 red then green, frame 257 one blue pixel. Set 0 draws frame 0 at (dx, 2),
	// set 1 frame 0 flipped at (1, 0), set 2 nests set 0 flipped at (10, 0) and set 3 draws frame
	// 257 through the high flag bits. Point set 0 points at sets 0 (dx 5, dy 3) and 2, point set
	// 1 at set 3, point set 3 holds index 1 with flag bit 7.
	static SpriteFont sprite(boolean wide, int dx) {
		// All 258 frames exist so that a part record can reach frame 257; the unused ones are 0x0
		// with no codes.
		int[][] frames = new int[258][];
		for (int i = 0; i < frames.length; i++)
			frames[i] = new int[] { 0, 0 };
		frames[0] = new int[] { 2, 1 };
		frames[257] = new int[] { 1, 1 };
		FontBytes f = FontBytes.frames(FontBytes.FRAMES | FontBytes.PARTS | FontBytes.GLYPHS | FontBytes.POINTS
				| FontBytes.BITMAP | (wide ? FontBytes.WIDE : 0), frames);
		// Part records are {frame, dx, dy, flags}; the wide form stores dx and dy in 16 bits,
		// which lets dx be -200.
		int[][] parts = { { 0, dx, 2, 0 }, { 0, 1, 0, 1 }, { 0, 10, 0, 0x11 }, { 1, 0, 0, 0x40 } };
		f.u16(parts.length);
		for (int[] p : parts)
			if (wide)
				f.u8(p[0]).u16(p[1], p[2]).u8(p[3]);
			else
				f.u8(p);
		// One glyph record, whose 7 and 9 come back from getGlyphWidth and getLineHeight, then
		// four glyph sets, set i drawing part i.
		f.u16(1).u8(1, 0, 7, 9).u16(4);
		for (int i = 0; i < 4; i++)
			f.u8(1).u16(i).u8(0);
		int[][] points = { { 0, 7, 5, 3, 0 }, { 2, 8, 0, 0, 0 }, { 3, 9, 0, 0, 0 }, { 1, 4, 0, 0, 0x80 } };
		f.u16(points.length);
		for (int[] p : points)
			f.u8(p);
		// Point sets as {count, first point}: set 0 holds points 0 and 1, set 1 point 2, set 2
		// none, set 3 point 3.
		f.u16(4).u8(2).u16(0).u8(1).u16(2).u8(0).u16(0).u8(1).u16(3);
		byte[][] codes = new byte[258][0];
		codes[0] = FontBytes.codes(1, 2);
		codes[257] = FontBytes.codes(3);
		f.palettes(FontBytes.RGB565, new int[] { 0xF81F, 0xF800, 0x07E0, 0x001F }).pixels(0x5602, codes);
		SpriteFont font = new SpriteFont();
		font.load(f.bytes(), 0, 0, 0);
		return font;
	}

	static Image point(SpriteFont font, int set, int point, int x, int flags) {
		Image image = Lcdui.canvas(40, 40);
		font.drawPoint(image.getGraphics(), set, point, x, 20, flags, 0, 0);
		return image;
	}

	@Test
	public void drawsPointsAndReadsTheirRecords() {
		SpriteFont font = sprite(false, 1);
		Image image = point(font, 0, 0, 20, 0);
		// Worked: point 0 offsets (5,3) from (20,20) and part 0 adds (1,2), so red lands at
		// (26,25) with green just after it.
		assertEquals(RED, Lcdui.pixel(image, 26, 25));
		assertEquals(GREEN, Lcdui.pixel(image, 27, 25));
		assertEquals(2, Lcdui.lit(image));
		// Point set 1 reaches frame 257 through point 2, glyph set 3 and part 3, giving one blue
		// pixel at the drawing position.
		assertEquals(BLUE, Lcdui.pixel(point(font, 1, 0, 20, 0), 20, 20));

		assertEquals(8, font.getPointValue(0, 1));
		assertEquals(2, font.getPointCount(0));
		assertEquals(1 | 0x200, font.getPointFlags(0, 0));
		assertEquals(2, font.getPartWidth(0, 0));
		assertEquals(7, font.getGlyphWidth(0));
		assertEquals(9, font.getLineHeight(0));
	}

	@Test
	public void partRecordsPlaceAndFlipFrames() {
		// {wide, dx, point, flags, x of red, x of green, y}; wide records are drawn from x 210
		int[][] cases = {
				{ 0, 1, 0, 0, 26, 27, 25 },
				{ 0, 1, 0, 1, 13, 12, 25 },
				{ 0, 1, 0, 2, 26, 27, 14 },
				{ 0, 1, 1, 0, 28, 27, 22 },
				{ 0, 1, 1, 1, 11, 12, 22 },
				{ 1, -200, 0, 0, 15, 16, 25 },
				{ 1, -200, 0, 2, 15, 16, 14 } };
		for (int[] c : cases) {
			// Worked for flags 1: x mirrors to 20 - 5 - 1 - 2 = 12, so green is at 12 and red at
			// 13; flags 2 mirror y the same way to row 14; point 1 nests set 0 flipped at x 30,
			// which swaps its pixels to 27 and 28.
			Image image = point(sprite(c[0] == 1, c[1]), 0, c[2], c[0] == 1 ? 210 : 20, c[3]);
			String name = java.util.Arrays.toString(c);
			assertEquals(name, RED, Lcdui.pixel(image, c[4], c[6]));
			assertEquals(name, GREEN, Lcdui.pixel(image, c[5], c[6]));
			assertEquals(name, 2, Lcdui.lit(image));
		}
	}

	static SpriteFont faded(int flags) {
		return faded(flags, 4);
	}

	// Frame 0 is width x 6 blue, frame 1 4x6 red; "!" draws frame 0 and '"' frame 1.
	static SpriteFont faded(int flags, int width) {
		int[][] frames = { { width, 6 }, { 4, 6 } };
		byte[] data = FontBytes.frames(FontBytes.FRAMES | FontBytes.PARTS | FontBytes.GLYPHS | FontBytes.BITMAP, frames)
				.glyphSets(frames, 0, 0, 1).palettes(FontBytes.RGB565, new int[] { 0xF81F, 0xF800, 0x001F })
				.pixels(0x5602, FontBytes.filled(width * 6, 2), FontBytes.filled(24, 1)).bytes();
		SpriteFont font = new SpriteFont();
		font.load(data, 0, 0, flags);
		return font;
	}

	@Test
	public void tintsAndFadesWhileBuilding() {
		SpriteFont.setTint(0x80, -1, 1);
		Image image = Lcdui.text(faded(0), "!\"");
		// 0x80 roughly halves each channel, 0xF8 becoming 0x7C; the mask ignores low bits lost to
		// rounding.
		assertEquals(0xFF00007C, Lcdui.pixel(image, 0, 0) & 0xFFFFFEFE);
		assertEquals(0xFF7C0000, Lcdui.pixel(image, 5, 0) & 0xFFFEFEFE);

		SpriteFont.setTint(0x00FF00, 0, 2);
		image = Lcdui.text(faded(0), "!\"");
		assertEquals(0xFF00F000, Lcdui.pixel(image, 0, 0) & 0xFFF0F0F0);
		assertEquals(RED, Lcdui.pixel(image, 5, 0));

		SpriteFont.setFade(0, 255, 256, 0, 0);
		image = Lcdui.text(faded(0), "!\"");
		// After setFade, frame 0's top row is black and later rows get brighter toward the bottom
		// without reaching the full 0xF8 blue.
		assertEquals(BLACK, Lcdui.pixel(image, 0, 0));
		int row1 = Lcdui.pixel(image, 0, 1) & 0xFF, row5 = Lcdui.pixel(image, 0, 5) & 0xFF;
		assertTrue(row1 > 0 && row1 < row5 && row5 < 0xF8);
		// frame 1 is past the clip index: no image
		assertEquals(BLACK, Lcdui.pixel(image, 5, 0));
		// a frame 128 wide fades the same way
		image = Lcdui.canvas(128, 6);
		faded(0, 128).drawText(image.getGraphics(), "!", 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(BLACK, Lcdui.pixel(image, 0, 0));
		assertTrue((Lcdui.pixel(image, 0, 1) & 0xFF) > 0);

		SpriteFont.resetRenderState();
		image = Lcdui.text(faded(0), "!\"");
		assertEquals(BLUE, Lcdui.pixel(image, 0, 0));
		assertEquals(RED, Lcdui.pixel(image, 5, 0));
	}

	@Test
	public void fadeLevelDarkensFramesDecodedWhenDrawn() {
		SpriteFont font = faded(4);
		font.releaseImages();
		SpriteFont.fadeLevel = 3;
		Image image = Lcdui.text(font, "!\"");
		// With fadeLevel 3, both frames, released and decoded again at draw time, show 0xF8 as
		// 0xC8.
		assertEquals(0xFF0000C8, Lcdui.pixel(image, 0, 0));
		assertEquals(0xFFC80000, Lcdui.pixel(image, 5, 0));
		Diagnostics.drawingDisabled = true;
		assertEquals(0, Lcdui.lit(Lcdui.text(font, "!\"")));
	}
}
