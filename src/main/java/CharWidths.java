/**
 * Source of character widths for TextWrapper; SpriteFont is one.
 */
public interface CharWidths {
	// Width of every character when no source is given, as SpriteFont.defaultCharWidth.
	int defaultWidth = 12;

	int getCharWidth(char c);
}
