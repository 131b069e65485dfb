/*
 * Drives the title, main menu, high score, difficulty and cheat screens with the phone's keys on
 * the shared emulator, which this class doesn't freeze. Each press returns once the canvas has
 * taken the key, so the cursor fields can be checked right after it, while waitForScreen covers
 * the screen changes that take frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus of the running MIDlet, driven by the phone's keys.
 */
public class MenuTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		canvas = Emulator.start();
	}

	@Test
	public void titleScreenGoesToMainMenuOnFire() {
		Emulator.show(GameCanvas.STATE_TITLE);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitForScreen(GameCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void mainMenuWrapsAndSkipsLockedCheat() {
		GameCanvas.cheatUnlocked = false;
		Emulator.show(GameCanvas.STATE_MAIN_MENU);
		// With cheat locked the menu has four places. UP from 0 wraps to 3, DOWN twice from 0
		// skips 2 to reach 3, and UP from 3 skips 2 to reach 1. After the unlock, DOWN from 1
		// stops at 2.
		assertEquals(0, canvas.menuCursor);
		Emulator.pressAction(Canvas.UP);
		assertEquals(3, canvas.menuCursor);
		Emulator.pressAction(Canvas.DOWN);
		assertEquals(0, canvas.menuCursor);
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.DOWN);
		assertEquals(3, canvas.menuCursor);
		Emulator.pressAction(Canvas.UP);
		assertEquals(1, canvas.menuCursor);

		GameCanvas.cheatUnlocked = true;
		Emulator.pressAction(Canvas.DOWN);
		assertEquals(2, canvas.menuCursor);
	}

	@Test
	public void highScoresShowsFiveScoresAndGoesBack() {
		Emulator.show(GameCanvas.STATE_MAIN_MENU);
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitForScreen(GameCanvas.STATE_HIGH_SCORES);
		// These are the starting scores, and -1 means that no new score is marked.
		assertArrayEquals(new int[] { 500, 400, 350, 200, 150 }, canvas.highScores);
		assertEquals(-1, canvas.newScoreIndex);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitForScreen(GameCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void chooseDifficultyStepsBothWaysAndGoesBack() {
		Emulator.show(GameCanvas.STATE_MAIN_MENU);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.waitForScreen(GameCanvas.STATE_DIFF_SELECT);
		assertEquals(0, canvas.difficulty);
		// RIGHT steps 0 to 1 to 2 and wraps to 0; LEFT goes back the other way.
		int[] right = { 1, 2, 0 };
		for (int i = 0; i < right.length; i++) {
			Emulator.pressAction(Canvas.RIGHT);
			assertEquals(right[i], canvas.difficulty);
		}
		Emulator.pressAction(Canvas.LEFT);
		assertEquals(2, canvas.difficulty);
		Emulator.pressAction(Canvas.LEFT);
		assertEquals(1, canvas.difficulty);
		// The right soft key leaves the screen without starting a game.
		Emulator.press(-7);
		Emulator.waitForScreen(GameCanvas.STATE_MAIN_MENU);
	}

	@Test
	public void cheatCodeOpensCheatMenuWithLevelWithinOneToTwenty() {
		Emulator.show(GameCanvas.STATE_TITLE);
		// Keying the cheat code on the title screen unlocks the cheat and opens its menu.
		for (int i = 0; i < GameCanvas.cheatCode.length; i++) {
			Emulator.press(GameCanvas.cheatCode[i]);
		}
		Emulator.waitForScreen(GameCanvas.STATE_CHEAT);
		assertTrue(GameCanvas.cheatUnlocked);
		Emulator.pressAction(Canvas.DOWN);
		// LEFT at level 1 stays at 1, and 25 RIGHTs stop at 20.
		Emulator.pressAction(Canvas.LEFT);
		assertEquals(1, GameCanvas.cheatLevel);
		for (int i = 0; i < 25; i++) {
			Emulator.pressAction(Canvas.RIGHT);
		}
		assertEquals(20, GameCanvas.cheatLevel);
		Emulator.press(-7);
		Emulator.waitForScreen(GameCanvas.STATE_MAIN_MENU);
	}
}
