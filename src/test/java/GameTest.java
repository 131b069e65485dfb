/*
 * Plays levels on the shared emulator, which stays frozen after startMidlet, so game time moves
 * only through Emulator.step in 50 ms frames. Each test starts play with newGame or place, then
 * calls playUntil, which runs the player's part and one frame in turn until a condition holds.
 * Tests read and set the static fields of Game and GameCanvas directly, on the event thread where
 * a frame could otherwise see a half-made change. This state is shared with every other test in
 * the same JVM, because the emulator is started only once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels of the running MIDlet, played frame by frame with the phone's keys.
 */
public class GameTest {

	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		canvas = Emulator.start();
		// Freezing here is why every frame below comes only from step, so a test sees the same
		// sequence of frames on each run.
		Emulator.freeze();
	}

	/** Starts a new game at the given difficulty on Choose Difficulty, as a player does. */
	static void newGame(int difficulty) {
		// Setting nextScreen is how the game's menus change screen, and one 50 ms frame lets the
		// canvas load it before keys are pressed.
		canvas.nextScreen = GameCanvas.STATE_DIFF_SELECT;
		Emulator.step(50);
		// The difficulty is written straight into the canvas instead of being stepped with RIGHT;
		// FIRE then starts the game with it.
		canvas.difficulty = (byte) difficulty;
		Emulator.pressAction(Canvas.FIRE);
		Emulator.step(50);
		// Seeding after the game starts makes the random draws from here on repeat from run to
		// run.
		Game.random.setSeed(1);
	}

	/** Plays frame by frame, doing the player's part before each frame, until the condition holds. */
	static void playUntil(BooleanSupplier condition, Runnable player) {
		// The condition is checked before the player acts, so if it already holds nothing is
		// pressed and no frame runs; t counts game time at 50 ms a pass.
		for (int t = 0; !condition.getAsBoolean(); t += 50) {
			// 120000 ms of game time is 2400 frames.
			assertTrue("still waiting after two minutes", t < 120000);
			player.run();
			Emulator.step(50);
		}
	}

	/** Skips the level's intro and title with fire, until the bad guys come. */
	static void play() {
		playUntil(() -> Game.enemiesAttack, () -> Emulator.pressAction(Canvas.FIRE));
	}

	/** Fires at the first window whose occupant is of the given kinds, shows, and can be hit, once Soul Daddy is ready. */
	static void shoot(int fromKind, int toKind) {
		// In any state other than 1 this does nothing, so playUntil just runs another frame and
		// tries again.
		if (Game.soulDaddy.state != 1) {
			return;
		}
		// Window i is fired with KEY_NUM1 + i, which works because Canvas's KEY_NUM codes are
		// consecutive: window 0 is key 1 and window 8 is key 9.
		for (int i = 0; i < 9; i++) {
			Tile tile = Game.targets[i];
			// Bit 0x04 of the occupant's node flags marks a node that can't be hit; only the first
			// matching window is fired, one press per frame.
			if (tile.kind >= fromKind && tile.kind <= toKind && tile.hasSprite()
					&& (Game.nodeFlags[tile.kind][tile.node] & 0x04) == 0) {
				Emulator.press(Canvas.KEY_NUM1 + i);
				return;
			}
		}
	}

	/** Shoots every bad guy that shows. */
	static void shootBadGuys() {
		// Kinds 2 to 5 are the bad guys; kind 1 is the granny that
		// shootingAGrannyOrBeingShotCostsALife fires at.
		shoot(2, 5);
	}

	/** Fires at the given window once Soul Daddy is ready, and lets the shot go. */
	static void fireAt(int window) {
		playUntil(() -> Game.soulDaddy.state == 1, () -> {
		});
		Emulator.press(Canvas.KEY_NUM1 + window);
		// The extra frame lets the shot go before the next call waits on state 1 again.
		Emulator.step(50);
	}

	/** Starts play on level 1 with no more attacks, and puts the given kinds in windows 1, 2, 3 and on. */
	static void place(int... kinds) {
		// Level 1 is level index 0 at difficulty 0.
		newGame(0);
		play();
		Emulator.onEventThread(() -> {
			// Turning attacks off once they have begun stops new arrivals, so only the placed
			// kinds are in play. For example, place(3) puts kind 3 in window 0 and kind 0 in
			// windows 1 to 8.
			Game.enemiesAttack = false;
			for (int i = 0; i < 9; i++) {
				Game.targets[i].setKind(i < kinds.length ? kinds[i] : 0);
			}
		});
	}

	/**
	 * A null sheet passes; any other sheet must have a positive width and height.
	 */
	static void assertDrawn(SpriteSheet... sheets) {
		for (SpriteSheet sheet : sheets) {
			assertTrue(sheet == null || sheet.getWidth() > 0 && sheet.getHeight() > 0);
		}
	}

	@Test
	public void shootingEveryBadGuyClearsTheLevelAndLoadsTheNext() {
		newGame(0);
		play();
		// A hit ratio of 100 means that every shot fired hit.
		playUntil(() -> "Level  1  Completed!".equals(Game.message), GameTest::shootBadGuys);
		assertDrawn(Game.sprites);
		assertEquals(100, Game.hitRatio);
		// Level index 1 is the second level; this one clear gives a score of 100 with all 3 lives
		// kept.
		playUntil(() -> Game.level == 1, () -> {
		});
		assertEquals(100, Game.score);
		assertEquals(3, Game.lives);
		play();
	}

	@Test
	public void belowSeventyPercentReplaysTheLevelAndLosesALife() {
		newGame(0);
		play();
		// Five shots at window 8 are meant to miss, so once shootBadGuys clears the level the hit
		// ratio is below 70.
		for (int i = 0; i < 5; i++) {
			fireAt(8);
		}
		playUntil(() -> "Level  1  Completed!".equals(Game.message), GameTest::shootBadGuys);
		assertTrue(Game.hitRatio < 70);
		playUntil(() -> Game.showingTitle, () -> {
		});
		assertEquals(0, Game.level);
		assertEquals(2, Game.lives);

		play();
		// Zeroing the final wave's attackers ends the level with no shot fired, and the ratio then
		// comes out as 0.
		Emulator.onEventThread(() -> Game.attackersLeft[Game.finalWave] = 0);
		playUntil(() -> "Level  1  Completed!".equals(Game.message), () -> {
		});
		assertEquals(0, Game.hitRatio);
	}

	@Test
	public void shootingAGrannyOrBeingShotCostsALife() {
		newGame(0);
		play();
		// Kind 1, the granny, goes in window 4, the middle one, fired with key 5.
		Emulator.onEventThread(() -> Game.targets[4].setKind(1));
		playUntil(() -> "Respect Your Elders!".equals(Game.message), () -> shoot(1, 1));
		assertDrawn(Game.sprites);
		play();
		assertEquals(2, Game.lives);

		// With nothing fired, the bad guys shoot Soul Daddy, which costs the second life while the
		// level index stays at 0.
		playUntil(() -> "Soul Daddy is Not Happy!".equals(Game.message), () -> {
		});
		assertDrawn(Game.sprites);
		play();
		assertEquals(1, Game.lives);
		assertEquals(0, Game.level);
	}

	@Test
	public void toughBadGuySurvivesOnePistolShotAndDiesFromASecond() {
		place(3);
		playUntil(() -> Game.hits == 1, () -> shoot(3, 3));
		// Half a second later the tough guy is still in the window with 1 hit point left.
		Emulator.step(500);
		assertEquals(3, Game.targets[0].kind);
		assertEquals(1, Game.targets[0].hp);
		playUntil(() -> Game.hits == 2, () -> shoot(3, 3));
		playUntil(() -> Game.targets[0].kind == 0, () -> {
		});
	}

	@Test
	public void heartGivesALifeUpToFour() {
		// Starting from 3 lives, the first heart gives 4 and the second leaves it at 4.
		place(6, 6);
		playUntil(() -> Game.hits == 2, () -> shoot(6, 6));
		assertEquals(4, Game.lives);
	}

	@Test
	public void pickedUpWeaponsSpendTheirAmmoAndFallBackToThePistol() {
		// Tiers 1 to 3 are weapon kinds 7 to 9. Only window 0 is filled, so every shot at window 8
		// misses, and 10 misses means that each weapon fired 10 shots before falling back to the
		// pistol at tier 0.
		for (int tier = 1; tier <= 3; tier++) {
			place(6 + tier);
			playUntil(() -> Game.hits == 1, () -> shoot(7, 9));
			assertEquals(tier, Game.soulDaddy.tier);
			playUntil(() -> Game.soulDaddy.tier == 0, () -> fireAt(8));
			assertEquals(tier + " spent", 10, Game.misses);
		}
	}

	@Test
	public void uziAndChaingunShotsHitNeighbouringWindows() {
		// Indexed by tier. Picking up the weapon is hit 1, so one uzi shot at a bad guy brings the
		// count to 3 and one chaingun shot brings it to 5.
		int[] hitsWithOneShot = { 0, 0, 3, 5 };
		for (int tier = 2; tier <= 3; tier++) {
			int weapon = 6 + tier;
			place(2, 2, 0, 2, 2, 0, 0, 0, weapon);
			playUntil(() -> Game.hits == 1, () -> shoot(weapon, weapon));
			playUntil(() -> Game.hits > 1, () -> shoot(2, 2));
			assertEquals(hitsWithOneShot[tier], Game.hits);
		}
	}

	@Test
	public void bombKillsEveryVisibleBadGuyAndSendsGranniesAway() {
		place(2, 3, 5, 1, 0, 0, 0, 0, 10);
		// Waits until all three bad guys show, since the bomb takes only the visible ones.
		playUntil(() -> Game.targets[0].hasSprite() && Game.targets[1].hasSprite() && Game.targets[2].hasSprite(), () -> {
		});
		playUntil(() -> Game.hits > 0, () -> shoot(10, 10));
		// 4 hits are the bomb plus the three bad guys, the tough one included; the granny in
		// window 3 is cleared without being counted.
		assertEquals(4, Game.hits);
		assertEquals(0, Game.targets[3].kind);
		playUntil(() -> Game.targets[0].kind + Game.targets[1].kind + Game.targets[2].kind == 0, () -> {
		});
	}

	@Test
	public void lastLifeLostEndsTheGameAndKeepsTheHighScore() throws RecordStoreException, IOException {
		newGame(2);
		play();
		// At difficulty 2, clearing every level up to level index 10 gives a score of 300.
		playUntil(() -> Game.level == 10, GameTest::shootBadGuys);
		assertEquals(300, Game.score);
		play();
		playUntil(() -> "Game Over!".equals(Game.message), () -> {
		});
		assertDrawn(Game.sprites);
		playUntil(() -> canvas.screen == GameCanvas.STATE_HIGH_SCORES, () -> {
		});
		// 300 goes in between 350 and 200 at index 3, and 150 drops off the list.
		assertEquals(3, canvas.newScoreIndex);
		assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, canvas.highScores);
		RecordStore store = RecordStore.openRecordStore("HighScores", false);
		// Record IDs count from 1, so score index 3 is record 4, whose first int is the score.
		assertEquals(300, new DataInputStream(new ByteArrayInputStream(store.getRecord(4))).readInt());
		store.closeRecordStore();
	}

	@Test
	public void rightSoftKeyPausesAndThePauseMenuContinuesOrQuits() {
		newGame(0);
		play();
		// -7 is the right soft key.
		Emulator.press(-7);
		assertTrue(canvas.paused);
		int timer = Game.soulDaddy.timer;
		Emulator.step(500);
		// While paused, frames leave Soul Daddy's timer as it was.
		assertEquals(timer, Game.soulDaddy.timer);
		// FIRE on the first pause entry continues; DOWN then FIRE picks the second entry, which
		// quits to the main menu.
		Emulator.pressAction(Canvas.FIRE);
		Emulator.step(50);
		assertFalse(canvas.paused);
		assertTrue(Game.soulDaddy.timer > timer);

		Emulator.press(-7);
		Emulator.pressAction(Canvas.DOWN);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.step(50);
		assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screen);
	}

	@Test
	public void cheatMenuStartsAtTheChosenLevelWithFourLives() {
		GameCanvas.cheatLevel = 1;
		canvas.nextScreen = GameCanvas.STATE_CHEAT;
		Emulator.step(50);
		// DOWN goes to the level row, and four RIGHTs take the level from 1 to 5. UP goes back to
		// the entry that FIRE starts, which gives level index 4.
		Emulator.pressAction(Canvas.DOWN);
		for (int i = 0; i < 4; i++) {
			Emulator.pressAction(Canvas.RIGHT);
		}
		Emulator.pressAction(Canvas.UP);
		Emulator.pressAction(Canvas.FIRE);
		Emulator.step(50);
		play();
		assertEquals(4, Game.level);
		assertEquals(4, Game.lives);
	}

	@Test
	public void aWordWiderThanTheLineGetsALineOfItsOwn() {
		Emulator.onEventThread(() -> {
			Image image = Image.createImage(176, 208);
			GameCanvas.graphics = image.getGraphics();
			// The wrap width is one pixel narrower than "Chaingun", so that word can't fit on any
			// line; the test passes if drawing throws nothing.
			int width = GameCanvas.graphics.getFont().stringWidth("Chaingun") - 1;
			GameCanvas.drawWrappedText("meet Mr Chaingun", 0, 0, width, Graphics.TOP | Graphics.LEFT);
		});
	}

	@Test
	public void everyLevelLoadsWithAllItsImages() {
		assertDrawn(GameCanvas.hourglassSprite, GameCanvas.pointerSprite, GameCanvas.okSprite, GameCanvas.optionsSprite,
				GameCanvas.selectSprite, GameCanvas.tileSprite);
		// Each cheat level 1 to 20 must load its sprites, reach the attack at level index level -
		// 1, and have a message.
		for (int level = 1; level <= 20; level++) {
			GameCanvas.cheatLevel = level;
			canvas.nextScreen = GameCanvas.STATE_CHEAT;
			Emulator.step(50);
			Emulator.pressAction(Canvas.FIRE);
			Emulator.step(50);
			assertDrawn(Game.sprites);
			play();
			assertEquals(level - 1, Game.level);
			assertDrawn(Game.sprites);
			assertTrue(Game.message.length() > 0);
		}
	}
}
