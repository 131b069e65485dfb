/*
 * Runs a MIDlet game's front end on one full-screen canvas: the frame loop, a screen state
 * machine, the menus, high-score storage and shared drawing and resource-reading helpers. run() is
 * queued again through callSerially after each frame; it clamps the elapsed time, calls update(),
 * then requests a repaint that paint() serves with either the hourglass (while loading) or
 * drawScreen(). keyPressed() mostly records a wanted screen in nextScreen, which update() applies
 * through setScreen() on the next frame, so most sprite loading happens in the frame loop. Static
 * fields hold the current Graphics, the sprite sheets, the loading flags and a table of resource
 * streams that callers read by integer id.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Set by loadResources; beginLoading and openResource dereference it, so they can only be used
	 * after that.
	 */
	static GameCanvas instance;
	/**
	 * Replaced on every paint() call; the static drawing helpers draw through it, so they only
	 * work inside a paint.
	 */
	static Graphics graphics;

	private Game game;
	private MIDlet midlet;

	static SpriteSheet hourglassSprite;
	static SpriteSheet pointerSprite;
	static SpriteSheet okSprite;
	static SpriteSheet optionsSprite;
	static SpriteSheet selectSprite;
	static SpriteSheet tileSprite;

	/**
	 * Sprites for the current screen, rebuilt by setScreen from its spriteNames row; on the title,
	 * index 0 is the title image and 1 to 4 are the chopper frames.
	 */
	private static SpriteSheet[] sprites;
	/**
	 * A null slot is free; the index of a slot is the stream id that openResource returns.
	 */
	private static DataInputStream[] streams = new DataInputStream[8];

	/**
	 * These three flags are volatile so a write is seen by whichever thread next runs paint(),
	 * keyPressed() or run().
	 */
	static volatile boolean loading = true;
	static volatile boolean redraw = true;
	static volatile boolean inputLocked = true;

	static boolean exitRequested = false;

	int score = 0;
	/**
	 * Kept in descending order; these defaults stay until loadResources reads stored values, and
	 * saveHighScores inserts in place.
	 */
	int[] highScores = { 500, 400, 350, 200, 150 };
	/**
	 * Row of the score just entered, which blinks on the high-score screen, or -1; setScreen
	 * resets it, so it must be set after setScreen.
	 */
	int newScoreIndex;

	/**
	 * One of the STATE_ values; it also indexes setScreen's spriteNames and update's
	 * frameDurations and nextScreens, so a new state needs a row in each.
	 */
	byte screen = -1;
	/**
	 * Index into the current screen's frameDurations row; on the title it also indexes idleFrames
	 * in drawScreen.
	 */
	byte frame;
	/**
	 * Milliseconds since the screen or the frame began; on the title it times frames, on the
	 * high-score screen it drives the blink and colour cycle.
	 */
	int animTimer;
	/**
	 * Kept between 0 and sprites.length - 1 on the difficulty screen by wrapping, then passed to
	 * Game when play starts.
	 */
	byte difficulty;

	/**
	 * Screen requested by input, or -1 for none; update() applies it at the start of the next
	 * frame.
	 */
	byte nextScreen = -1;

	/** Key sequence entered on the title screen to unlock the cheat menu. */
	static final int[] cheatCode = { FullCanvas.KEY_STAR, FullCanvas.KEY_NUM5, FullCanvas.KEY_NUM8, FullCanvas.KEY_NUM8,
			FullCanvas.KEY_NUM6, FullCanvas.KEY_NUM2, FullCanvas.KEY_NUM2, FullCanvas.KEY_NUM8, FullCanvas.KEY_NUM8,
			FullCanvas.KEY_NUM2, FullCanvas.KEY_NUM2, FullCanvas.KEY_NUM2, FullCanvas.KEY_NUM5, FullCanvas.KEY_NUM5 };
	/**
	 * Number of cheatCode keys matched in a row; a wrong key or entering the title resets it to 0.
	 */
	int cheatProgress = 0;

	static boolean cheatUnlocked = false;
	static boolean cheatActive = false;
	/**
	 * The cheat menu keeps this between 1 and 20.
	 */
	static int cheatLevel = 1;
	int cheatCursor;
	final String[] cheatLabels = { "Start Game", "Level     " };

	/**
	 * Index into mainMenuItems; index 2 is skipped while cheatUnlocked is false.
	 */
	int menuCursor;
	final String[] mainMenuItems = { "New Game", "High Scores", "Cheat", "Exit" };

	boolean paused = false;
	boolean resumeRequested = false;
	int pauseCursor;
	final String[] pauseMenuItems = { "Continue Game", "Quit Game" };

	int spareCounter;

	/**
	 * True between hideNotify and showNotify; update() does nothing while it is set.
	 */
	static boolean hidden = false;
	long lastTime = System.currentTimeMillis();
	int ticks;
	boolean started;
	/**
	 * Sum of clamped frame deltas since the first run finished loading.
	 */
	int totalTime;

	static boolean firstRun = true;

	/** Game screen states. */
	static final byte STATE_TITLE = 0;
	static final byte STATE_HIGH_SCORES = 1;
	static final byte STATE_DIFF_SELECT = 2;
	static final byte STATE_GAME = 3;
	static final byte STATE_MAIN_MENU = 4;
	static final byte STATE_CHEAT = 5;

	/**
	 * Caps one frame's delta in run() and the title carry-over in update(); a 2000 ms stall counts
	 * as 500 ms.
	 */
	static final int MAX_DELTA = 500;

	/**
	 * Pauses the game. Does nothing if paused or not in {@link #STATE_GAME}.
	 */
	void pause() {
		// Only sets flags; keyPressed checks paused first, so the pause menu then takes every key.
		if (!paused && screen == STATE_GAME) {
			paused = true;
			redraw = true;

			pauseCursor = 0;
		}
	}

	/**
	 * Requests that the game resume; the resume itself is applied in update().
	 * Does nothing if not paused.
	 */
	void confirmPauseMenu() {
		if (paused) {
			resumeRequested = true;
		}
	}

	/**
	 * Nothing is loaded here; the first call of run() does the loading.
	 */
	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Loads commonly used resources.
	 */
	void loadResources() {
		// Assigned before beginLoading, which repaints through instance.
		instance = this;

		// Loaded ahead of beginLoading so the repaint it forces already has an icon to draw.
		hourglassSprite = new SpriteSheet("/images/hourglass.dat");
		beginLoading();

		// Any exception ends this block quietly; sprites and scores not yet reached keep their
		// earlier values.
		try {
			pointerSprite = new SpriteSheet("/images/pointer.dat");
			okSprite = new SpriteSheet("/images/ok.dat");
			optionsSprite = new SpriteSheet("/images/options.dat");
			selectSprite = new SpriteSheet("/images/select.dat");
			tileSprite = new SpriteSheet("/images/tile.dat");

			// Load high scores
			RecordStore store = RecordStore.openRecordStore("HighScores", true);
			// Record ids start at 1, hence i + 1; each record holds one int in table order, and
			// missing records leave the defaults.
			for (int i = 0; i < store.getNumRecords() && i < highScores.length; i++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
				highScores[i] = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception ignored) {
		}

		pointerSprite = new SpriteSheet("/images/pointer.dat");

		// setScreen ends with endLoading, which unlocks the input that beginLoading locked.
		setScreen(STATE_TITLE);
	}

	/** Transitions to a specific game screen. */
	void setScreen(byte screen) {
		// Cleared first so update() does not apply the same request again.
		nextScreen = -1;

		// One row per screen state, indexed by screen; an empty row means the screen loads no
		// sprites of its own.
		String[][] spriteNames = {
				new String[] { "/images/title.dat", "/images/chopper/f-01.dat", "/images/chopper/f-02.dat",
						"/images/chopper/f-03.dat", "/images/chopper/f-04.dat" }, new String[] {},
				new String[] { "/images/beginner.dat", "/images/intermediate.dat", "/images/expert.dat" },
				new String[] {}, new String[] {}, new String[] {} };

		this.screen = screen;
		frame = 0;
		if (this.screen == STATE_TITLE) {
			cheatProgress = 0;
		}
		if (this.screen == STATE_MAIN_MENU) {
			menuCursor = 0;
		}
		if (this.screen == STATE_CHEAT) {
			cheatCursor = 0;
		}

		// The Game is built while the hourglass shows; any other screen drops the running game.
		if (this.screen == STATE_GAME) {
			beginLoading();

			game = new Game(difficulty);
		} else {
			game = null;
		}

		// A non-empty row replaces sprites; an empty row clears and drops the previous array.
		if (spriteNames[this.screen].length != 0) {
			beginLoading();

			sprites = new SpriteSheet[spriteNames[this.screen].length];
			for (int i = 0; i < spriteNames[this.screen].length; i++) {
				sprites[i] = new SpriteSheet(spriteNames[this.screen][i]);
			}
		} else if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
			sprites = null;
		}

		// On the first run, run() has already made this canvas current.
		if (!firstRun && Display.getDisplay(midlet).getCurrent() != this)
			Display.getDisplay(midlet).setCurrent(this);
		// Runs on every path, undoing beginLoading from here or from loadResources.
		endLoading();

		redraw = true;
		animTimer = 0;
		// Reset last, so callers that want a highlighted row set newScoreIndex after calling this.
		newScoreIndex = -1;
	}

	/** Updates the game. */
	void update(int deltaTime) {
		// The resume is applied here, between frames, instead of in the key handler.
		if (paused && resumeRequested) {
			redraw = true;
			paused = false;
			resumeRequested = false;
		}
		// While paused or hidden there is no screen change, animation or game step.
		if (paused) {
			return;
		}

		if (hidden) {
			return;
		}

		if (nextScreen != -1) {
			setScreen(nextScreen);
		}

		// Milliseconds per animation frame for each screen; a row of -1 means no timed animation.
		// The title's 11 entries total 7700 ms and match idleFrames in drawScreen.
		short[][] frameDurations = { { 600, 300, 100, 100, 100, 100, 100, 100, 100, 100, 6000 }, { -1 }, { -1 }, { -1 },
				{ -1 }, { -1 } };
		// Indexed by screen; it is only read here when an animated screen runs out of frames,
		// which only the title does.
		byte[] nextScreens = { STATE_MAIN_MENU, STATE_TITLE, STATE_GAME, STATE_GAME, STATE_TITLE };

		// Update sprite animation
		animTimer += deltaTime;
		// Excess time carries into the next frame: with frame 0 lasting 600 ms and animTimer at
		// 650, frame 1 starts at 50.
		if (frameDurations[screen][frame] >= 0 && animTimer > frameDurations[screen][frame]) {
			animTimer -= frameDurations[screen][frame];

			// Limit how much time carries over to the next frame
			if (animTimer > MAX_DELTA) {
				animTimer = MAX_DELTA;
			}

			frame++;
			// After the last frame, setScreen moves on and resets frame and animTimer to 0.
			if (frame >= frameDurations[screen].length) {
				setScreen(nextScreens[screen]);
			}
		}

		if (game != null) {
			// A false result means the game is over.
			if (!game.update(deltaTime)) {
				// Game over
				score = Game.score;
				boolean isHighScore = false;
				int i;
				// i is the first row the score beats; 380 against {500, 400, 350, 200, 150} gives
				// i = 2.
				for (i = 0; i < highScores.length; i++) {
					if (score > highScores[i]) {
						isHighScore = true;
						break;
					}
				}

				// setScreen comes first because it resets newScoreIndex; saveHighScores finds the
				// same row with the same scan.
				if (isHighScore) {
					setScreen(STATE_HIGH_SCORES);
					saveHighScores();
					newScoreIndex = i;
				} else {
					setScreen(STATE_MAIN_MENU);
				}
			}
		}
	}

	/**
	 * The three flags choose which soft-key sprites are drawn along the bottom once the screen
	 * itself is drawn.
	 */
	void drawScreen() {
		boolean drawSelect = false;
		boolean drawOptions = false;
		boolean drawOk = false;

		// The pause menu replaces every screen while paused.
		if (paused) {
			Graphics g = graphics;
			fillGameArea(0, 0, 0);
			g.setColor(0xFFFFFF);

			drawTitle("Game Paused");

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

			// Rows start at 68, just below the 64-pixel title band, 20 pixels apart, with the
			// pointer at x 28 left of the text.
			int y = 64 + 4;
			for (int i = 0; i < 2; i++) {
				if (i == pauseCursor) {
					pointerSprite.draw(28, y + 3);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0xC4C4C4);
				}

				g.drawString(pauseMenuItems[i], 42, y, Graphics.LEFT | Graphics.TOP);
				y += 20;
			}

			g.setColor(0xFFFFFF);
			drawSelect = true;
		} else {
			switch (screen) {
			case STATE_TITLE:
				// Maps each title animation frame to a chopper sprite, index 1 to 4 in sprites.
				byte[] idleFrames = { 1, 2, 3, 2, 4, 2, 3, 2, 4, 2, 1 };

				if (sprites != null) {
					sprites[0].draw(0, 0);
					sprites[idleFrames[frame]].draw(60, 100);
				}
				break;

			case STATE_HIGH_SCORES: {
				Graphics g = graphics;
				fillGameArea(0, 0, 0);
				g.setColor(0xFFFFFF);

				if (this.newScoreIndex == -1) {
					drawTitle("High Scores");
				} else {
					drawTitle("New High Score");
				}

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_SMALL));

				int y = 64 + 4;
				for (int i = 0; i < 5; i++) {
					if (this.newScoreIndex == i) {
						// The new entry blinks in white
						if ((this.animTimer & 2047) < 1280) {
							g.setColor(0xFFFFFF);
							g.drawString("----                  ----", 88, y, Graphics.TOP | Graphics.HCENTER);
							g.drawString("----                   ----", 88, y, Graphics.TOP | Graphics.HCENTER);
							g.drawString(Integer.toString(highScores[i]), 88, y, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						// A triangle wave for the green channel: animTimer >> 3 steps once per 8
						// ms and each row is offset by 51. At animTimer 0, row 1 gives 51 + 96 =
						// 147 and row 3 folds 153 to 102, giving 198; green stays in 96 to 224.
						int j = ((this.animTimer >> 3) + i * 51) & 255;
						if (j > 128) {
							j = 255 - j;
						}
						j += 96;
						g.setColor(255, j, 0);
						g.drawString("----                  ----", 88, y, Graphics.TOP | Graphics.HCENTER);
						g.drawString("----                   ----", 88, y, Graphics.TOP | Graphics.HCENTER);
						g.drawString(Integer.toString(highScores[i]), 88, y, Graphics.TOP | Graphics.HCENTER);
					}
					y += 16;
				}

				g.setColor(0xFFFFFF);
				drawOk = true;
				break;
			}
			case STATE_DIFF_SELECT: {
				Graphics g = graphics;
				drawTitle("Choose Difficulty");
				fillGameArea(0, 0, 0);
				g.setColor(0xFFFFFF);

				// Centred on the screen midpoint; y then becomes the bottom edge of the sprite
				// plus 22 pixels, so with a 40-pixel sprite the caption sits at 146.
				sprites[difficulty].drawCentered(88, 104);

				int y = (208 + sprites[difficulty].getHeight()) >> 1;
				y += 11 + 11;

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Stacked rectangles of growing height form small arrowheads: the left one points
				// left at x 24, the right one points right near x 155.
				g.drawRect(24, y - 7, 1, 1);
				g.drawRect(24 + 1, y - 8, 1, 3);
				g.drawRect(24 + 2, y - 9, 1, 5);
				g.drawRect(24 + 3, y - 10, 1, 7);

				g.drawRect(152 + 3, y - 7, 1, 1);
				g.drawRect(152 + 2, y - 8, 1, 3);
				g.drawRect(152 + 1, y - 9, 1, 5);
				g.drawRect(152, y - 10, 1, 7);

				String[] difficultyNames = { "Easy", "Medium", "Hard" };
				String[] scoreMultipliers = { "", "Score x2", "Score x3" };
				g.drawString(difficultyNames[difficulty], 88, y, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString(scoreMultipliers[difficulty], 88, y + 14, Graphics.BOTTOM | Graphics.HCENTER);

				drawSelect = true;
				drawOptions = true;
				break;
			}
			case STATE_GAME:
				// The full clear only happens when a redraw was requested.
				if (redraw)
					fillScreen(0, 0, 0);

				drawOk = this.game.render();
				drawOptions = Game.subState != 5;

				// Restores the origin and the full-screen clip so the soft-key sprites below land
				// in screen coordinates, whatever render left set.
				resetClip(graphics);

				break;
			case STATE_MAIN_MENU: {
				Graphics g = graphics;
				fillGameArea(0, 0, 0);
				g.setColor(0xFFFFFF);

				drawTitle("Main Menu");

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

				int y = 64 + 4;
				for (int i = 0; i < 4; i++) {
					// The hidden cheat entry does not advance y, so the list closes up.
					if (i == 2 && !cheatUnlocked) {
						continue;
					}

					if (i == this.menuCursor) {
						g.setColor(0xFFFFFF);
						pointerSprite.draw(28, y + 3);
					} else {
						g.setColor(0xC4C4C4);
					}

					g.drawString(mainMenuItems[i], 42, y, Graphics.LEFT | Graphics.TOP);
					y += 20;
				}

				g.setColor(0xFFFFFF);
				drawSelect = true;
				break;
			}
			case STATE_CHEAT: {
				Graphics g = graphics;
				fillGameArea(0, 0, 0);
				g.setColor(0xFFFFFF);

				drawTitle("Cheat Menu");

				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

				int y = 64 + 4;
				for (int i = 0; i < cheatLabels.length; i++) {

					if (i == cheatCursor) {
						g.setColor(0xFFFFFF);
						pointerSprite.draw(28, y + 3);
					} else {
						g.setColor(0xC4C4C4);
					}

					// The level row appends the current cheatLevel to its padded label.
					if (i == 1) {
						g.drawString(cheatLabels[i] + Integer.toString(cheatLevel), 42, y, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawString(cheatLabels[i], 42, y, Graphics.LEFT | Graphics.TOP);
					}
					y += 20;
				}

				g.setColor(0xFFFFFF);
				drawSelect = true;
				drawOptions = true;
				break;
			}
			}
		}

		// Soft keys sit on the bottom edge at y 208: select or ok on the left, options on the
		// right.
		if (drawSelect)
			selectSprite.draw(0, 208 - selectSprite.getHeight());
		if (drawOk)
			okSprite.draw(0, 208 - okSprite.getHeight());
		if (drawOptions)
			optionsSprite.draw(176 - optionsSprite.getWidth(), 208 - okSprite.getHeight());
	}

	public static void drawBackground() {
		// Tiles the 176 by 144 area below the title band; the last column and row may run past the
		// edge.
		for (int x = 0; x < 176; x += tileSprite.getWidth()) {
			for (int y = 64; y < 208; y += tileSprite.getHeight()) {
				tileSprite.draw(x, y);
			}
		}
	}

	static void drawTitle(String title) {
		// The title band changes only on a redraw, so other frames skip it; the font is reset to
		// the default afterwards.
		if (!redraw)
			return;

		Graphics g = graphics;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 64);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_LARGE));
		drawOutlinedText(title, 88, 16);
		g.setFont(Font.getDefaultFont());
	}

	private static void drawOutlinedText(String text, int x, int y) {
		Graphics g = graphics;
		g.setColor(0xFFFFFF);
		// First pass: white at offsets -3 to 3, skipping the four corners and the inner 3 by 3
		// block, which forms an outer ring.
		for (int i = -3; i <= 3; i++) {
			for (int j = -3; j <= 3; j++) {
				if ((j == 3 || j == -3) && (i == 3 || i == -3)) {
					continue;
				}

				if (i >= -1 && i <= 1 && j >= -1 && j <= 1) {
					continue;
				}

				drawWrappedText(text, x + i, y + j, 172, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(0x000000);
		// Second pass: black at offsets -2 to 2, corners skipped, then the yellow text on top,
		// which leaves a black outline inside a white one.
		for (int i = -2; i <= 2; i++) {
			for (int j = -2; j <= 2; j++) {
				if ((j == 2 || j == -2) && (i == 2 || i == -2)) {
					continue;
				}

				drawWrappedText(text, x + i, y + j, 172, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(0xFFCC00);
		drawWrappedText(text, x, y, 172, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawText(String text, int x, int y, int color) {
		// The high byte picks the anchor: 0x01000000 centres, 0x02000000 right-aligns, otherwise
		// left; the low 24 bits are RGB, so 0x01FFCC00 draws centred in FFCC00.
		int anchor;
		if ((color & 0x01000000) != 0) {
			anchor = Graphics.HCENTER | Graphics.TOP;
		} else if ((color & 0x02000000) != 0) {
			anchor = Graphics.RIGHT | Graphics.TOP;
		} else {
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		graphics.setColor(0x000000);
		// A black copy one pixel down and right gives the text a drop shadow.
		graphics.drawString(text, x + 1, y + 1, anchor);

		graphics.setColor((color >> 16) & 255, (color >> 8) & 255, (color) & 255);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws a dialog box with the given title and content.
	 *
	 * @param title
	 *            the dialog box title
	 * @param content
	 *            the dialog box content, which will be wrapped automatically
	 */
	static void drawDialog(String title, String content) {
		// Fills a 128-wide band from y 37 to 91 with outline and bevel rows, centres the title at
		// x 64, y 50, and starts the content at graphicHeight + 10 = 70.
		Graphics g = graphics;
		g.setColor(0x000000);
		g.fillRect(0, 38, 128, 52);

		g.setColor(0x000000);
		g.fillRect(0, 39, 128, 1);
		g.fillRect(0, 91, 128, 1);

		g.setColor(0x808080);
		// Outline
		g.fillRect(0, 38, 128, 1);
		g.fillRect(0, 90, 128, 1);
		g.setColor(0xFFFFFF);
		// Bevel
		g.fillRect(0, 37, 128, 1);
		g.fillRect(0, 89, 128, 1);

		int y = 50;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawOutlinedText(title, 64, y);

		final int graphicHeight = 60;

		g.setColor(0xFFFFFF);
		drawWrappedText(content, 64, graphicHeight + 10, 172, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws a speech/thought bubble. The bubble re-orients itself to indicate a
	 * target at the given coordinates.
	 */
	static void drawBubble(String text, int x, int y, int width, int height, int targetX, int targetY) {
		// The block draws the box and a small triangular pointer toward the target; disp is how
		// far the target lies outside the box's 4-pixel inner edge on each axis, and dir is the
		// side it lies on.
		Graphics g = graphics;
		{
			// The edge pointer is drawn on the side facing the target, along
			// the axis on which the target lies farthest outside the box.
			int edgeX, edgeY;
			int dispX, dispY;
			int dirX, dirY;

			// Paint a rounded bounding box
			g.setColor(0xFFFFFF);
			g.fillRoundRect(x + 1, y + 1, width, height, 7, 7);

			g.setColor(0x000000);
			g.drawRoundRect(x + 1, y + 1, width, height, 7, 7);

			dirX = 1;
			// Example: x 10 and width 60 give an inner right edge of 66; a target at x 90 gives
			// dispX 24, edgeX 66, dirX 1.
			if (targetX > x + width - 4) {
				dispX = targetX - (x + width - 4);
				edgeX = x + width - 4;
			} else if (targetX < x + 4) {
				dispX = x + 4 - targetX;
				edgeX = x + 4;
				dirX = -1;
			} else {
				dispX = 0;
				edgeX = targetX;
			}

			dirY = 1;
			if (targetY > y + height - 4) {
				dispY = targetY - (y + height - 4);
				edgeY = y + height - 4;
			} else if (targetY < y + 4) {
				dispY = y + 4 - targetY;
				edgeY = y + 4;
				dirY = -1;
			} else {
				dispY = 0;
				edgeY = targetY;
			}

			// The pointer goes on the axis with the larger displacement; ties, including a target
			// inside the box, use the vertical branch. In the example edgeX becomes 69 with the
			// tip at 72.
			if (dispX > dispY) {
				edgeX += 3 * dirX;
				g.setColor(0xFFFFFF);
				// Five white lines fan from the tip to the base to fill the triangle, then two
				// black lines draw its sides.
				for (int i = -2; i <= 2; i++) {
					g.drawLine(edgeX + 3 * dirX, edgeY, edgeX, edgeY + i);
				}
				g.setColor(0x000000);
				g.drawLine(edgeX + 3 * dirX, edgeY, edgeX, edgeY - 3);
				g.drawLine(edgeX + 3 * dirX, edgeY, edgeX, edgeY + 3);
			} else {
				edgeY += 3 * dirY;
				g.setColor(0xFFFFFF);
				for (int i = -2; i <= 2; i++) {
					g.drawLine(edgeX, edgeY + 3 * dirY, edgeX + i, edgeY);
				}
				g.setColor(0x000000);
				g.drawLine(edgeX, edgeY + 3 * dirY, edgeX - 3, edgeY);
				g.drawLine(edgeX, edgeY + 3 * dirY, edgeX + 3, edgeY);
			}
		}

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawWrappedText(text, x + 4, y + 4, width - 8, Graphics.TOP | Graphics.LEFT);
	}

	static void drawWrappedText(String text, int x, int y, int width, int anchor) {
		// HCENTER is swapped for LEFT, and each line is shifted left by half its own width,
		// because lines are drawn as substrings of differing widths.
		boolean centerX = (anchor & Graphics.HCENTER) != 0;
		if (centerX) {
			anchor = (anchor & ~Graphics.HCENTER) | Graphics.LEFT;
		}

		Graphics g = graphics;
		Font font = g.getFont();

		int lineStart = 0;
		int wordEnd = 0;
		int yOffset = 0;
		int i = 0;
		// Greedy word wrap: at each space or at the end it measures from lineStart to i; if that
		// is too wide and at least one word fits, it draws up to wordEnd and restarts after that
		// space, otherwise wordEnd moves to i.
		while (true) {
			if (i >= text.length() || text.charAt(i) == ' ') {
				// A first word wider than width leaves wordEnd at lineStart, so it stays on its
				// own line unbroken. Example: "aa bb cc" with room for "aa bb" draws "aa bb",
				// restarts at 6, and draws "cc" at the end.
				if (font.substringWidth(text, lineStart, i - lineStart) > width && wordEnd > lineStart) {
					int xOffset = 0;
					if (centerX) {
						xOffset -= font.substringWidth(text, lineStart, wordEnd - lineStart) >> 1;
					}

					g.drawSubstring(text, lineStart, wordEnd - lineStart, x + xOffset, y + yOffset, anchor);
					lineStart = wordEnd + 1;
					i = lineStart;
					yOffset += font.getHeight();
				} else {
					wordEnd = i;
				}

				if (i >= text.length()) {
					if (lineStart < text.length()) {
						int xOffset = 0;
						if (centerX) {
							xOffset -= font.substringWidth(text, lineStart, text.length() - lineStart) >> 1;
						}

						g.drawSubstring(text, lineStart, text.length() - lineStart, x + xOffset, y + yOffset, anchor);
					}
					return;
				}
			}
			i++;
		}
	}

	public static void fillScreen(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
		// Covers the whole 176 by 208 screen; fillGameArea below covers only the 144 rows under
		// the 64-pixel title band.
		graphics.fillRect(0, 0, 176, 208);
	}

	public static void fillGameArea(int red, int green, int blue) {
		graphics.setColor(red, green, blue);
		graphics.fillRect(0, 64, 176, 144);
	}

	public void keyPressed(int keyCode) {
		// Keys are dropped while loading so no handler sees half-built screen state.
		if (inputLocked) {
			return;
		}

		// -6 and -7 are the soft keys, -5 is the select key
		int direction = getGameAction(keyCode);
		if (paused) {
			// Confirming always resumes; with the cursor on Quit it also requests the main menu,
			// which update() applies right after the resume.
			if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
				confirmPauseMenu();
				if (pauseCursor == 1) {
					nextScreen = STATE_MAIN_MENU;
				}
			}

			// The two-row cursor wraps in both directions.
			if (direction == FullCanvas.UP || keyCode == FullCanvas.KEY_NUM2) {
				pauseCursor--;
				if (pauseCursor < 0) {
					pauseCursor = 1;
				}
			} else if (direction == FullCanvas.DOWN || keyCode == FullCanvas.KEY_NUM8) {
				pauseCursor++;
				if (pauseCursor > 1) {
					pauseCursor = 0;
				}
			}

			return;
		}

		switch (screen) {
		case STATE_TITLE:
			// Each key must equal the next code entry; a wrong key resets progress, and if it was
			// a confirm key it opens the main menu.
			if (cheatCode[cheatProgress] == keyCode) {
				cheatProgress++;
				if (cheatProgress == cheatCode.length) {
					cheatUnlocked = true;
					nextScreen = STATE_CHEAT;
				}
			} else {
				cheatProgress = 0;
				if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
					nextScreen = STATE_MAIN_MENU;
				}
			}
			break;

		case STATE_HIGH_SCORES:
			if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
				nextScreen = STATE_MAIN_MENU;
			}
			break;

		case STATE_DIFF_SELECT:
			if (direction == FullCanvas.RIGHT || keyCode == FullCanvas.KEY_NUM6) {
				difficulty++;
				animTimer = 0;
			}
			if (direction == FullCanvas.LEFT || keyCode == FullCanvas.KEY_NUM4) {
				difficulty--;
				animTimer = 0;
			}

			// Wraps against the 3 sprites this screen loaded: left from 0 gives 2.
			if (difficulty < 0) {
				difficulty = (byte) (sprites.length - 1);
			} else if (difficulty >= sprites.length) {
				difficulty = 0;
			}

			if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
				nextScreen = STATE_GAME;
				// A normal start clears any earlier cheat start.
				cheatActive = false;
			}
			if (keyCode == -7) {
				nextScreen = STATE_MAIN_MENU;
			}
			break;

		case STATE_GAME:
			// The game sees every key first; the right soft key also pauses.
			game.onKey(keyCode, direction);

			if (keyCode == -7) {
				pause();
			}
			break;

		case STATE_MAIN_MENU:
			if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
				// Cursor values match the mainMenuItems indexes.
				switch (this.menuCursor) {
				case 0:
					this.nextScreen = STATE_DIFF_SELECT;
					break;
				case 1:
					this.nextScreen = STATE_HIGH_SCORES;
					break;
				case 2:
					this.nextScreen = STATE_CHEAT;
					break;
				case 3:
					exitGame();
					break;
				}
			}
			if (direction == FullCanvas.UP || keyCode == FullCanvas.KEY_NUM2) {
				// While the cheat is locked, up from 3 jumps to 1 and down from 1 jumps to 3,
				// skipping the hidden row; both directions wrap over 0 to 3.
				if (menuCursor == 3 && !cheatUnlocked) {
					menuCursor = 1;
				} else {
					menuCursor--;
				}

				if (menuCursor < 0) {
					menuCursor = 3;
				}
			} else if (direction == FullCanvas.DOWN || keyCode == FullCanvas.KEY_NUM8) {
				if (menuCursor == 1 && !cheatUnlocked) {
					menuCursor = 3;
				} else {
					menuCursor++;
				}

				if (menuCursor > 3) {
					menuCursor = 0;
				}
			}
			break;

		case STATE_CHEAT:
			if (keyCode == -6 || keyCode == -5 || direction == FullCanvas.FIRE || keyCode == FullCanvas.KEY_NUM5) {
				// Only the Start Game row acts on confirm; left and right change the level only on
				// row 1, and the level is clamped to 1 to 20.
				if (cheatCursor == 0) {
					cheatActive = true;
					nextScreen = STATE_GAME;
				}
			}
			if (direction == FullCanvas.RIGHT || keyCode == FullCanvas.KEY_NUM6) {
				if (cheatCursor == 1) {
					cheatLevel++;
				}
			}
			if (direction == FullCanvas.LEFT || keyCode == FullCanvas.KEY_NUM4) {
				if (cheatCursor == 1) {
					cheatLevel--;
				}
			}
			if (cheatLevel > 20) {
				cheatLevel = 20;
			}
			if (cheatLevel < 1) {
				cheatLevel = 1;
			}
			if (direction == FullCanvas.UP || keyCode == FullCanvas.KEY_NUM2) {
				cheatCursor--;
				if (cheatCursor < 0) {
					cheatCursor = 1;
				}
			} else if (direction == FullCanvas.DOWN || keyCode == FullCanvas.KEY_NUM8) {
				cheatCursor++;
				if (cheatCursor > 1) {
					cheatCursor = 0;
				}
			}

			if (keyCode == -7) {
				nextScreen = STATE_MAIN_MENU;
			}
			break;
		}
	}

	/** Translates to the gameplay area and clips to it. */
	static void clipToGameArea(Graphics g) {
		// translate() is relative, so subtracting the current translation puts the origin at
		// absolute (24, 32); the 128 by 144 clip is in the translated coordinates.
		int tx = 24 - g.getTranslateX();
		int ty = 32 - g.getTranslateY();

		g.translate(tx, ty);
		g.setClip(0, 0, 128, 144);
	}

	/** Re-translates the Graphics context to the origin point and clips to the whole screen. */
	static void resetClip(Graphics g) {
		// Cancels any translation so the origin is back at the screen's top left.
		int x = -g.getTranslateX();
		int y = -g.getTranslateY();

		g.translate(x, y);
		g.setClip(0, 0, 176, 208);
	}

	public void paint(Graphics g) {
		graphics = g;
		// redraw is cleared only after a full drawScreen, so the parts gated on it draw once per
		// request.
		if (loading) {
			if (hourglassSprite != null)
				hourglassSprite.drawCentered(88, 88);
		} else {
			drawScreen();
			redraw = false;
		}
	}

	protected void hideNotify() {
		super.hideNotify();

		// Pausing before hiding means the pause menu is waiting when the canvas is shown again.
		pause();

		hidden = true;
	}

	protected void showNotify() {
		super.showNotify();
		// Forces a full repaint, including the title band, when the canvas returns.
		redraw = true;
		hidden = false;
	}

	/** Runs one frame and schedules the next one through callSerially. */
	public void run() {
		// The first call loads everything on this thread; beginLoading's serviceRepaints keeps the
		// hourglass visible meanwhile.
		if (firstRun) {
			Display.getDisplay(midlet).setCurrent(this);
			loadResources();

			// Restarting the clock after loading keeps load time out of the first delta.
			lastTime = System.currentTimeMillis();
			ticks = 0;
			started = false;
			totalTime = 0;
			firstRun = false;
		}

		long newTime = System.currentTimeMillis();
		int delta = (int) (newTime - lastTime);
		if (delta > MAX_DELTA) {
			delta = MAX_DELTA;
		}
		totalTime += delta;
		lastTime = newTime;

		update(delta);

		// The exit flag is checked after update; otherwise callSerially queues run() again once
		// pending repaints have been serviced.
		if (exitRequested) {
			Display.getDisplay(midlet).setCurrent(null);
			midlet.notifyDestroyed();
		} else {
			repaint();
			Display.getDisplay(midlet).callSerially(this);
		}
	}

	void exitGame() {
		exitRequested = true;
	}

	void saveHighScores() {
		// The same scan as in update(); a score that beats no row changes nothing.
		int pos = 0;
		for (; pos < highScores.length; pos++) {
			if (score > highScores[pos]) {
				break;
			}
		}

		if (pos < highScores.length) {
			// Lower rows shift down and the last drops off: 380 into {500, 400, 350, 200, 150}
			// gives {500, 400, 380, 350, 200}.
			for (int i = highScores.length - 1; i > pos; i--) {
				highScores[i] = highScores[i - 1];
			}
			highScores[pos] = score;
		}

		try {
			RecordStore store = RecordStore.openRecordStore("HighScores", true);
			// A new store first gets five empty records so setRecord has ids 1 to 5 to write.
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < highScores.length; i++) {
					store.addRecord(null, 0, 0);
				}
			}
			// Each record is a 4-byte big-endian int, the form loadResources reads back; on
			// failure the in-memory table is already updated.
			for (int i = 0; i < store.getNumRecords(); i++) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream(4);
				new DataOutputStream(bout).writeInt(highScores[i]);
				store.setRecord(i + 1, bout.toByteArray(), 0, bout.size());
			}
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/** Blocks user input and displays the hourglass load icon. Not recursive. */
	static void beginLoading() {
		inputLocked = true;
		loading = true;
		instance.repaint();
		// serviceRepaints makes the hourglass appear before the caller starts its blocking load.
		instance.serviceRepaints();
	}

	/** Unblocks user input and removes the hourglass load icon. Not recursive. */
	static void endLoading() {
		loading = false;
		inputLocked = false;
	}

	static int openResource(String resourceName) {
		// Takes the first free slot; when all eight are in use it returns 0.
		for (int i = 0; i < streams.length; i++) {
			if (streams[i] == null) {
				streams[i] = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));
				return i;
			}
		}
		return 0;
	}

	static String readUTF(int streamId) {
		try {
			// The string is prefixed by a one-byte length and decoded with the platform's default
			// charset; any failure gives "".
			byte[] bytes = new byte[streams[streamId].readByte()];
			streams[streamId].readFully(bytes);
			return new String(bytes);
		} catch (Exception e) {
			return "";
		}
	}

	static byte readByte(int streamId) {
		try {
			// These readers return 0 on any failure, so a caller can't tell a stored zero from an
			// error.
			return streams[streamId].readByte();
		} catch (Exception e) {
			return 0;
		}
	}

	static short readShort(int streamId) {
		try {
			return streams[streamId].readShort();
		} catch (Exception e) {
			return 0;
		}
	}

	static int readInt(int streamId) {
		try {
			return streams[streamId].readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	static int skipBytes(int streamId, int n) {
		try {
			return streams[streamId].skipBytes(n);
		} catch (Exception e) {
			return 0;
		}
	}

	static void closeResource(int streamId) {
		// Frees the slot so openResource can reuse this id.
		streams[streamId] = null;
	}
}
