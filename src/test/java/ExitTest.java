/*
 * Opens the main menu, presses UP from the first entry to wrap to the last, fires it, and waits
 * until this MIDlet is no longer the current one.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit on the main menu ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		Emulator.start();
		Emulator.show(GameCanvas.STATE_MAIN_MENU);
		Emulator.pressAction(Canvas.UP);
		Emulator.pressAction(Canvas.FIRE);
		assertTrue(GameCanvas.exitRequested);
		Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SoulDaddyInLAMain));
	}
}
