/**
 * Bitmaps for characters that a font has no glyph for, filled by the caller and drawn by
 * SpriteFont.drawText.
 */
public final class GlyphSet {
	public boolean enabled;
	// The characters; glyph k starts at row k * glyphSize.
	public char[] chars;
	public int glyphSize;
	// Columns drawn per row without filters.
	public int rowBits;
	// Rows come from byteData when set, from shortData otherwise; bit l is column l.
	public boolean byteRows;
	public byte[] byteData;
	public short[] shortData;
	// Draws through ImageFilters and OutlineRenderer instead of fillRect runs.
	public boolean useFilters;
	// Work buffer of glyphSize * glyphSize entries.
	public int[] pixels;
}
