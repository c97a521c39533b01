import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Test fixture: MicroEmulator's J2SE device behind lcdui, headless, and reading back what was
 * drawn.
 */
final class Lcdui {
	static {
		System.setProperty("java.awt.headless", "true");
		final J2SEFontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return null;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Lcdui.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	// Loading this class sets the device.
	static void start() {
	}

	// A mutable image cleared to black.
	static Image canvas(int w, int h) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		return image;
	}

	// A line of text drawn from the top left of a 20x8 canvas.
	static Image text(SpriteFont font, String text) {
		Image image = canvas(20, 8);
		font.drawText(image.getGraphics(), text, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	// Count of pixels that are not black.
	static int lit(Image image) {
		int w = image.getWidth(), h = image.getHeight(), n = 0;
		int[] argb = new int[w * h];
		image.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++)
			if ((argb[i] & 0xFFFFFF) != 0)
				n++;
		return n;
	}
}
