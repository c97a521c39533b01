/*
 * Wraps text to a pixel width by turning spaces into '|' line breaks or inserting '|' where a word
 * must be split. wrapText sums character widths since the last break and, once the sum reaches the
 * width, steps back to the start of the current word via trailingWordLength, or before a
 * punctuation mark, and measures again from there.
 */
import javax.microedition.lcdui.Font;

public final class TextWrapper {
	private static final char ESCAPE_CHARACTER = '|';

	private static boolean isFullWidthPunctuation(char c) {
		char[] fullWidthPunctuation = { '\uff1a', '\uff0c', '\u3002', '\uff1b', '\uff1f', '\uff01', '\uff09', '\u3001',
				'\uff1f', '\u201d' };
		for (int i = 0; i < fullWidthPunctuation.length; i++)
			if (fullWidthPunctuation[i] == c)
				return true;
		return false;
	}

	private static boolean isAsciiPunctuation(char c) {
		char[] asciiPunctuation = { ':', ',', '.', ';', '?', '!', ')' };
		for (int i = 0; i < asciiPunctuation.length; i++)
			if (asciiPunctuation[i] == c)
				return true;
		return false;
	}

	private static boolean isPunctuation(char c) {
		if (c > 0xff)
			return isFullWidthPunctuation(c);
		return isAsciiPunctuation(c);
	}

	private static boolean isAlphanumeric(char c) {
		return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
	}

	private static int charWidth(CharWidths cw, char c) {
		if (cw == null)
			return CharWidths.defaultWidth;
		return cw.getCharWidth(c);
	}

	/** Determine how long the word is that just ended. */
	private static int trailingWordLength(String s, int index, int minIndex) {
		// Walks back over letters, digits and '^' escapes until a '|' or the previous break at
		// minIndex; e.g. in "xx abcd" with index 6 it stops on the space at 2 and returns 3.
		// Reaching minIndex or a '|' returns 0, so the break stays where the line overflowed.
		int wordStart = index - 1;
		char c = ESCAPE_CHARACTER;

		if (isAlphanumeric(s.charAt(index))) {
			while ((c = s.charAt(wordStart)) != ESCAPE_CHARACTER
					&& (isAlphanumeric(c) || c == '^')) {
				wordStart--;
				if (wordStart <= minIndex)
					break;
			}
		}
		if (wordStart > minIndex && c != ESCAPE_CHARACTER)
			return (index - (wordStart + 1));
		return 0;
	}

	public static String wrapText(String text, CharWidths cw,
			int fixedWidth, boolean convertEscapes) {
		return wrapText(text, cw, fixedWidth, convertEscapes, null);
	}

	public static String wrapText(String text, CharWidths cw,
			int fixedWidth, boolean convertEscapes, Font font) {
		if (text == null)
			return null;

		final int MAX_WORDS_TO_WRAP = 50;
		int[] breakpoints = new int[MAX_WORDS_TO_WRAP];
		StringBuffer result = new StringBuffer(text);
		int breakpointCount = 0;
		int charIndex;
		char c;
		int wordWidth = 0;

		try {
			// Replace literal separators with spaces and carriage returns with line breaks.
			if (convertEscapes) {
				for (charIndex = result.length() - 1; charIndex >= 0; charIndex--)
					if (result.charAt(charIndex) == ESCAPE_CHARACTER)
						result.setCharAt(charIndex, ' ');
					else if (result.charAt(charIndex) == '\r')
						result.setCharAt(charIndex, ESCAPE_CHARACTER);
			}

			for (charIndex = 0; charIndex < result.length(); charIndex++) {
				if ((c = result.charAt(charIndex)) == ESCAPE_CHARACTER) {
					wordWidth = 0;
				} else if (c == '^') {
					// '^' escapes the following character
					charIndex++;
				} else {
					// With a font, every character counts as the font height, giving fixed-size
					// cells.
					wordWidth += (font == null ? charWidth(cw, c) : font
							.getHeight());
					if (wordWidth >= fixedWidth) {
						wordWidth = 0;
						// At most 50 inserted breaks are kept; past that the scan stops and the
						// remaining text stays unwrapped.
						if (breakpointCount >= breakpoints.length)
							break;
						if (isPunctuation(c)) {
							// Steps back over the punctuation mark, and over an escaped pair
							// before it, so the mark moves to the next line with its word.
							if (charIndex > 2
									&& (result.charAt(charIndex - 2) == '^'))
								charIndex -= 2;
							charIndex--;
						}
						charIndex -= trailingWordLength(result.toString(), charIndex,
								(breakpointCount > 0 ? breakpoints[breakpointCount - 1]
										: 0));

						if (result.charAt(charIndex) == ' ')
							result.setCharAt(charIndex, ESCAPE_CHARACTER);
						else
							breakpoints[breakpointCount++] = charIndex--;
					}
				}
			}
			// Inserting from the last position back keeps the earlier recorded indices valid.
			for (charIndex = breakpointCount - 1; charIndex >= 0; charIndex--)
				if (breakpoints[charIndex] < result.length())
					result.insert(breakpoints[charIndex], ESCAPE_CHARACTER);
		}

		catch (Exception e) {
			System.out.println("wrapText: " + e);
			return null;
		}

		return result.toString();
	}
}
