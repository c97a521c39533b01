/*
 * Draws and measures text with the test text font, where ' ' is 3x6 advancing 4 and other
 * characters are 4x6 red blocks advancing 5. The tests check alignment, '|' line breaks, palette
 * escapes, the GlyphSet fallback, wrapped boxes and typewriter scrolling. SpriteFont leaves
 * results such as textWidth, cursorX and blockHeight in static fields, which the tests read after
 * each call; scroll and glyph-set settings are reset after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SpriteFontTextTest {
	static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	static final int BLACK = 0xFF000000, RED = FontBytes.RED;

	SpriteFont font;

	@Before
	public void load() {
		Lcdui.start();
		SpriteFont.resetRenderState();
		font = new SpriteFont();
		font.load(FontBytes.textFont(), 0, -1, 0);
	}

	@After
	public void reset() {
		SpriteFont.clipToScroll = false;
		SpriteFont.glyphSet = null;
		Diagnostics.frameCounter = 0;
	}

	@Test
	public void measuresAndDrawsALine() {
		font.measureText("A A|AA");
		// 13 is the advances 5 + 4 + 5 of "A A", less one; the line height covers the two 6-row
		// lines.
		assertEquals(13, SpriteFont.textWidth);
		assertEquals(12, SpriteFont.lineHeight);
		assertEquals(5, font.getCharWidth('A'));
		// A character with no glyph gets 12, the CharWidths.defaultWidth value.
		assertEquals(12, font.getCharWidth('\u4e00'));

		Image image = Lcdui.canvas(40, 30);
		Graphics g = image.getGraphics();
		font.drawText(g, "AA", 20, 10, Graphics.HCENTER | Graphics.VCENTER);
		// Worked: "AA" is 10 wide and 6 high, so centring on (20,10) puts its top left at (15,7),
		// and the cursor ends 10 further on, at 25.
		assertEquals(RED, Lcdui.pixel(image, 15, 7));
		assertEquals(BLACK, Lcdui.pixel(image, 14, 7));
		assertEquals(BLACK, Lcdui.pixel(image, 15, 6));
		assertEquals(25, SpriteFont.cursorX);
		assertEquals(7, SpriteFont.cursorY);

		image = Lcdui.canvas(40, 30);
		font.drawText(image.getGraphics(), "A|^1A", 40, 30, Graphics.RIGHT | Graphics.BOTTOM);
		// The first line ends at x 40, so its 'A' starts at 35; two 6-row lines above y 30 start
		// at 18, and 48 lit pixels are the two 24-pixel blocks.
		assertEquals(RED, Lcdui.pixel(image, 35, 18));
		assertEquals(BLACK, Lcdui.pixel(image, 34, 18));
		assertEquals(FontBytes.GREEN, Lcdui.pixel(image, 38, 29));
		assertEquals(BLACK, Lcdui.pixel(image, 39, 17));
		assertEquals(48, Lcdui.lit(image));
	}

	static GlyphSet glyphSet(boolean useFilters, boolean byteRows) {
		GlyphSet set = new GlyphSet();
		set.enabled = true;
		set.chars = new char[] { '\u4e00', '\u4e01' };
		set.glyphSize = 4;
		set.rowBits = 4;
		set.byteRows = byteRows;
		// glyph 1: a bar in column 0 of row 0 and the whole of row 3
		set.byteData = new byte[] { 0, 0, 0, 0, 1, 0, 0, 15 };
		set.shortData = new short[] { 0, 0, 0, 0, 1, 0, 0, 15 };
		set.useFilters = useFilters;
		set.pixels = new int[16];
		return set;
	}

	@Test
	public void drawsCharactersWithoutGlyphFromTheGlyphSet() {
		Object[][] cases = { { false, true }, { false, false }, { true, true } };
		for (Object[] c : cases) {
			SpriteFont.glyphSet = glyphSet((Boolean) c[0], (Boolean) c[1]);
			OutlineRenderer.pixels = null;
			Image image = Lcdui.canvas(20, 20);
			font.drawText(image.getGraphics(), "\u4e01", 5, 5, TOP_LEFT);
			// Glyph 1 has 5 set bits, one in row 0 and four in row 3; it is expected from (5,3),
			// and with filters one pixel right and down inside a 14-pixel outline.
			int x = 5, y = 3;
			if ((Boolean) c[0]) {
				// one pixel of outline around the glyph, in the colour of palette 0
				x++;
				y++;
				assertEquals(0xFF396C9D, Lcdui.pixel(image, x - 1, y));
				assertEquals(0xFF396C9D, Lcdui.pixel(image, x + 1, y));
				assertEquals(BLACK, Lcdui.pixel(image, x - 1, y - 1));
				assertEquals(5 + 14, Lcdui.lit(image));
			} else
				assertEquals(5, Lcdui.lit(image));
			assertEquals(0xFFFFFFFF, Lcdui.pixel(image, x, y));
			assertEquals(BLACK, Lcdui.pixel(image, x + 1, y + 1));
			assertEquals(0xFFFFFFFF, Lcdui.pixel(image, x + 3, y + 3));
			// The cursor moves on by the default width 12 from x 5.
			assertEquals(17, SpriteFont.cursorX);
		}
	}

	@Test
	public void drawsAndMeasuresAWrappedBox() {
		String text = "AA AA AA";
		// three lines of rows 14 high, as drawn at that width
		assertEquals(42, font.measureBlock(new String(text), 25));
		Image image = Lcdui.canvas(30, 340);
		font.drawTextBox(image.getGraphics(), text, 0, 300, 25, TOP_LEFT);
		assertEquals(42, SpriteFont.blockHeight);
		assertEquals(RED, Lcdui.pixel(image, 5, 300));
		assertEquals(RED, Lcdui.pixel(image, 5, 314));
		// the third line starts at y 328, past the 320-pixel clip
		assertEquals(BLACK, Lcdui.pixel(image, 0, 328));
		assertEquals(BLACK, Lcdui.pixel(image, 10, 300));

		font.lineSpacing = 2;
		image = Lcdui.canvas(60, 60);
		font.drawLines(image.getGraphics(), text, 60, 30, 25, Graphics.RIGHT | Graphics.VCENTER, 0);
		assertEquals(40, SpriteFont.blockHeight);
		// each line ends at x 60, the first two with their trailing space
		assertEquals(RED, Lcdui.pixel(image, 55, 10));
		assertEquals(BLACK, Lcdui.pixel(image, 55, 9));
		assertEquals(BLACK, Lcdui.pixel(image, 59, 10));
		// The 40-high block is centred on y 30, so its lines start at 10 and the third at 38,
		// whose last row is 38 + 5.
		assertEquals(RED, Lcdui.pixel(image, 58, 38 + 5));
		assertEquals(BLACK, Lcdui.pixel(image, 58, 38 + 6));
	}

	@Test
	public void scrollsLikeATypewriter() {
		String text = "AAAA";
		SpriteFont.clipToScroll = true;
		// advanceScroll moves on only at even frame counts, so the calls at frames 0 and 2 each
		// reveal a character: two blocks, 48 pixels.
		SpriteFont.startScroll();
		SpriteFont.advanceScroll(text, false);
		Diagnostics.frameCounter = 1;
		SpriteFont.advanceScroll(text, false);
		Diagnostics.frameCounter = 2;
		SpriteFont.advanceScroll(text, false);
		assertFalse(SpriteFont.isScrollDone());
		Image image = Lcdui.canvas(30, 20);
		font.drawTextBox(image.getGraphics(), text, 0, 0, 100, TOP_LEFT);
		assertEquals(48, Lcdui.lit(image));

		// Passing true finishes the scroll at once, so all four blocks, 96 pixels, show.
		SpriteFont.advanceScroll(text, true);
		assertTrue(SpriteFont.isScrollDone());
		image = Lcdui.canvas(30, 20);
		font.drawTextBox(image.getGraphics(), text, 0, 0, 100, TOP_LEFT);
		assertEquals(96, Lcdui.lit(image));
	}

	@Test
	public void scrollHidesLinesAboveTheLastThree() {
		String text = "A|A|A|A|AA";
		SpriteFont.clipToScroll = true;
		SpriteFont.startScroll();
		// frameCounter stays 0, so all nine calls advance, up to the first 'A' of the last line.
		for (int i = 0; i < 9; i++)
			SpriteFont.advanceScroll(text, false);
		Image image = null;
		for (int frame = 0; frame < 2; frame++) {
			image = Lcdui.canvas(30, 80);
			font.drawTextBox(image.getGraphics(), text, 0, 0, 100, TOP_LEFT);
		}
		// lines 1 to 4 move up one row; line 4 shows up to the scroll position
		assertEquals(RED, Lcdui.pixel(image, 0, 42));
		assertEquals(BLACK, Lcdui.pixel(image, 5, 42));
		assertEquals(BLACK, Lcdui.pixel(image, 0, 56));
		assertEquals(4 * 24, Lcdui.lit(image));
	}

	@Test
	public void exampleFontDraws() throws Exception {
		InputStream in = SpriteFontTextTest.class.getResourceAsStream("/font.bin");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			data.write(b);
		SpriteFont example = new SpriteFont();
		example.load(data.toByteArray(), 0, 0, 0);
		Image image = Lcdui.canvas(40, 10);
		example.drawText(image.getGraphics(), "HI!", 0, 0, TOP_LEFT);
		// H is 5 wide, then a gap column
		assertEquals(0xFFF8FC00, Lcdui.pixel(image, 0, 0));
		assertEquals(BLACK, Lcdui.pixel(image, 5, 0));
		assertEquals(17 + 11 + 6, Lcdui.lit(image));
	}
}
