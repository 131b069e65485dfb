import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet headless in MicroEmulator, in this JVM, once, and presses its keys on the emulator's event thread.
 */
class Emulator {

	static GameCanvas canvas;

	static GameCanvas start() {
		// Launches only once per JVM: every test class shares this MIDlet and canvas, so what one
		// test leaves behind meets the next.
		if (canvas == null) {
			// With the system class loader the emulator runs the same game classes whose statics
			// these tests read and set.
			Headless.main(new String[] { "--usesystemclassloader", "SoulDaddyInLAMain" });
			waitFor(() -> GameCanvas.instance != null);
			canvas = GameCanvas.instance;
			waitForScreen(GameCanvas.STATE_TITLE);
		}
		return canvas;
	}

	/** Waits until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out" + (canvas == null ? "" : " on screen " + canvas.screen));
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}

	/** Waits until the given screen is up, loaded, and has run a frame. */
	static void waitForScreen(byte screen) {
		waitFor(() -> canvas.screen == screen && canvas.nextScreen == -1 && !GameCanvas.inputLocked
				&& canvas.animTimer > 0);
	}

	/** Moves the game to the given screen as its own menus would. */
	static void show(byte screen) {
		canvas.nextScreen = screen;
		waitForScreen(screen);
	}

	/** Runs the task on the event thread, where the phone runs the game's frames and keys, and waits for it. */
	static void onEventThread(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		// A one-slot array carries the exception out of the lambda so it is rethrown on the test
		// thread. An Error is not caught and skips countDown, so it ends as the ten-second
		// timeout.
		RuntimeException[] thrown = new RuntimeException[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			}
			done.countDown();
		});
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			fail("interrupted");
		}
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/** Presses a key as the phone does, on the event thread, and returns once the canvas has taken it. */
	static void press(int keyCode) {
		onEventThread(() -> canvas.keyPressed(keyCode));
	}

	/** Stops the frames that follow the clock: from then on the game moves only by {@link #step}. */
	static void freeze() {
		onEventThread(() -> GameCanvas.hidden = true);
	}

	/** Moves the frozen game on by the given time, in frames of 50 ms. */
	static void step(int millis) {
		onEventThread(() -> {
			GameCanvas.hidden = false;
			// Runs whole frames, rounding up: 120 ms gives three updates, 0 gives none.
			for (int t = 0; t < millis; t += 50) {
				canvas.update(50);
			}
			GameCanvas.hidden = true;
		});
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	static void pressAction(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}
}
