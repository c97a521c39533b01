/*
 * Checks TextWrapper.wrapText with widths taken from a SpriteFont, from the 12-pixel default and
 * from an lcdui Font. It then checks the break rules, the cap of 50 breaks and the null results.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextWrapperTest {
	@Test
	public void wrapsWithFontWidthsDefaultWidthOrLcduiFont() {
		Lcdui.start();
		SpriteFont font = new SpriteFont();
		font.load(FontBytes.textFont(), 0, 0, 0);
		// 'A' and ' ' are 5 wide in the text font, every character 12 without widths, and as wide
		// as the lcdui font is high with one
		assertEquals("AA |AA |AA", TextWrapper.wrapText("AA AA AA", font, 25, false));
		// With no widths each character is 12, so 72 fits six: "AA AA", then "AA".
		assertEquals("AA AA|AA", TextWrapper.wrapText("AA AA AA", null, 72, false));
		int h = Font.getDefaultFont().getHeight();
		assertEquals("AA|AA|AA", TextWrapper.wrapText("AA AA AA", null, 3 * h, false, Font.getDefaultFont()));
	}

	@Test
	public void breakRules() {
		// {text, convertEscapes, wrapped at 40 with default widths (three characters a line)}
		String[][] cases = {
				{ "ABC DEF", "", "ABC|DEF" },
				{ "AB CD EF", "", "AB |CD |EF" },
				{ "ABC DEFG", "", "ABC|DEF|G" },
				{ "AB|CD EF", "", "AB|CD |EF" },
				{ "ABC.", "", "AB|C." },
				{ "ABC\uff0c", "", "AB|C\uff0c" },
				{ "AB^1C^2.", "", "AB^1|C^2." },
				{ "A B^1C^2.D", "", "A |B^1C^2.|D" },
				{ "AB|CD EF\rGH", "y", "AB |CD |EF|GH" },
				{ "A|BC", "y", "A |BC" },
				{ "AB\rCDEFG", "y", "AB|CDE|FG" } };
		// At width 40 three 12-pixel characters fit a line; punctuation and ^n escapes stay with
		// the character before them, and with escapes converted '|' becomes a space and '\r' a
		// break.
		for (String[] c : cases)
			assertEquals(c[0], c[2], TextWrapper.wrapText(c[0], null, 40, c[1].length() > 0));
	}

	@Test
	public void breaksStopAtFiftyAndFailuresGiveNull() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++)
			text.append("AB ");
		String wrapped = TextWrapper.wrapText(text.toString(), null, 40, false);
		// The 60 groups get 50 inserted '|', and the last ten groups are left on one line.
		assertEquals(text.length() + 50, wrapped.length());
		assertTrue(wrapped.endsWith("|AB AB AB AB AB AB AB AB AB AB "));

		assertNull(TextWrapper.wrapText(null, null, 40, false));
		assertNull(TextWrapper.wrapText("AB", null, 0, false));
	}
}
