/*
 * Loads a bitmap font from the /font.bin resource once, in the constructor. On each start it shows
 * a canvas that fills the screen dark blue, then draws a centred title and a paragraph wrapped to
 * the screen width with that font.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example: draws a title and a wrapped paragraph with a SpriteFont loaded from /font.bin.
 */
public class ExampleMIDlet extends MIDlet {
	private final SpriteFont font = new SpriteFont();

	// The font is loaded once here, as startApp runs again on every resume.
	public ExampleMIDlet() {
		try {
			InputStream in = getClass().getResourceAsStream("/font.bin");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; each chunk of up to
			// 1024 bytes is appended as it arrives.
			while ((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
			in.close();
			font.load(data.toByteArray(), 0, 0, 0);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0x102040);
				g.fillRect(0, 0, getWidth(), getHeight());
				font.drawText(g, "SPRITEFONT", getWidth() / 2, 8, Graphics.HCENTER | Graphics.TOP);
				// The box starts 8 pixels in and is 16 narrower than the screen, leaving an
				// 8-pixel margin on each side.
				font.drawTextBox(g, "Bitmap fonts for games: this paragraph is wrapped to the width"
						+ " of the screen, line by line, with 0 to 9 and punctuation. Ready?",
						8, 30, getWidth() - 16, Graphics.LEFT | Graphics.TOP);
			}
		});
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
