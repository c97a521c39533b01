/**
 * Hooks that the game shares with the drawing code.
 */
public final class Diagnostics {
	// When set, drawParts skips all drawing.
	public static boolean drawingDisabled = false;
	// Frame count that the game loop counts up; advanceScroll moves on even frames.
	public static int frameCounter = 0;

	// Asks the VM to collect garbage between large allocations.
	public static void collectGarbage() {
		System.gc();
	}
}
