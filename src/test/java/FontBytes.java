import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Test helper: writes font files in the little-endian layout that SpriteFont.load reads.
 */
final class FontBytes {
	static final int FRAMES = 1, POSITIONS = 1 << 1, PARTS = 1 << 8, WIDE = 1 << 10, GLYPHS = 1 << 15,
			POINTS = 1 << 16, BITMAP = 1 << 24, SHEET = 1 << 29;
	static final int RGBA4444 = 17476, RGB565 = 25861, ARGB8888 = 0x8888, ARGB1555 = 21781;
	static final int RED = 0xFFF80000, GREEN = 0xFF00FC00;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	FontBytes u8(int... values) {
		for (int v : values)
			out.write(v);
		return this;
	}

	FontBytes u16(int... values) {
		for (int v : values)
			u8(v, v >> 8);
		return this;
	}

	FontBytes raw(byte[] data) {
		out.write(data, 0, data.length);
		return this;
	}

	byte[] bytes() {
		return out.toByteArray();
	}

	// Header and frame records, each frame written as its bytes ({w, h} or {x, y, w, h}).
	static FontBytes frames(int format, int[]... frames) {
		FontBytes f = new FontBytes().u16(0).u16(format, format >>> 16).u16(frames.length);
		for (int[] frame : frames)
			for (int v : frame)
				f.u8(v);
		return f;
	}

	// One narrow part per frame at 0,0, one glyph per frame (its size, advancing one more) and
	// set i drawing frame setFrame[i] with that frame's glyph.
	FontBytes glyphSets(int[][] frames, int... setFrame) {
		u16(frames.length);
		for (int i = 0; i < frames.length; i++)
			u8(i, 0, 0, 0);
		u16(frames.length);
		for (int[] frame : frames)
			u8(1, 0, frame[frame.length - 2], frame[frame.length - 1]);
		u16(setFrame.length);
		for (int i = 0; i < setFrame.length; i++)
			u8(1).u16(setFrame[i]).u8(i + 1 < setFrame.length ? setFrame[i + 1] - setFrame[i] : 0);
		return this;
	}

	// Palette records: the format, then palettes of equal length.
	FontBytes palettes(int format, int[]... palettes) {
		u16(format).u8(palettes.length, palettes[0].length);
		for (int[] palette : palettes)
			for (int v : palette)
				if (format == ARGB8888)
					u16(v, v >>> 16);
				else
					u16(v);
		return this;
	}

	// Pixel records: the encoding, then each frame's codes.
	FontBytes pixels(int encoding, byte[]... frames) {
		u16(encoding);
		for (byte[] codes : frames)
			u16(codes.length).raw(codes);
		return this;
	}

	static byte[] codes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] filled(int count, int value) {
		byte[] b = new byte[count];
		java.util.Arrays.fill(b, (byte) value);
		return b;
	}

	// Text font: ' ' is 3x6 and clear, every other character (sets 1 to 63) a 4x6 block of
	// colour 1 that advances 5; palette 0 draws it RED, palette 1 GREEN.
	static byte[] textFont() {
		int[] sets = new int[64];
		java.util.Arrays.fill(sets, 1);
		sets[0] = 0;
		int[][] frames = { { 3, 6 }, { 4, 6 } };
		return frames(FRAMES | PARTS | GLYPHS | BITMAP, frames).glyphSets(frames, sets)
				.palettes(RGB565, new int[] { 0xF81F, 0xF800 }, new int[] { 0xF81F, 0x07E0 })
				.pixels(0x5602, filled(18, 0), filled(24, 1)).bytes();
	}

	// The body of a PNG chunk followed by its CRC, as the palette records carry it.
	static byte[] chunkBody(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(), 0, 4);
		crc.update(data, 0, data.length);
		long c = crc.getValue();
		byte[] b = java.util.Arrays.copyOf(data, data.length + 4);
		for (int i = 0; i < 4; i++)
			b[data.length + i] = (byte) (c >> (24 - 8 * i));
		return b;
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		int n = data.length;
		png.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n }, 0, 4);
		png.write(type.getBytes(), 0, 4);
		byte[] body = chunkBody(type, data);
		png.write(body, 0, body.length);
	}

	// An 8-bit indexed PNG with PLTE and tRNS of the given colour count, ready to be patched.
	static byte[] png(int w, int h, int colours, byte[] indices) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
		chunk(png, "IHDR", codes(0, 0, 0, w, 0, 0, 0, h, 8, 3, 0, 0, 0));
		chunk(png, "PLTE", new byte[colours * 3]);
		chunk(png, "tRNS", new byte[colours]);
		byte[] rows = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++)
			System.arraycopy(indices, y * w, rows, y * (w + 1) + 1, w);
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		byte[] z = new byte[rows.length + 64];
		chunk(png, "IDAT", java.util.Arrays.copyOf(z, deflater.deflate(z)));
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}
}
