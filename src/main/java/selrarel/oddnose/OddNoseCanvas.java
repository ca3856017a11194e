/*
 * Runs the game's front end as a state machine on a canvas: the integer `state` field picks what
 * `paint` draws and how `keyPressed` reacts. The constructor restores saved settings from a record
 * store and loads sprites, registering their ids in `loadedImages`. It then picks a bitmap font
 * layout, builds the menus and starts `run` on its own thread. `run` starts a second thread that
 * reloads images, then loops: it requests a repaint, polls the game screen's result while in play,
 * and sleeps 30 ms. Hiscore requests run on a third thread that parses a binary reply into
 * per-level tables for the score views. `state` and `connecting` are therefore written by the
 * key-event thread, the loop thread, the loader thread and the network thread.
 */
package selrarel.oddnose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import selrarel.BitmapFont;
import selrarel.GameEngine;
import selrarel.OptionMenu;
import selrarel.Sprite;
import selrarel.SpriteMap;

/**
 * Canvas derived from GameCanvas.
 */
public final class OddNoseCanvas extends GameCanvas implements Runnable {

	/**
	 * Used for the Hiscore-URL application property and for `destroyApp` when the game exits.
	 */
	private Midlet midlet;
	private OptionMenu mainMenu;
	/**
	 * Built only by `readResponse` from the level names in a hiscore reply; while it is null, the
	 * level-menu branch of `paint` falls back to the main menu.
	 */
	private OptionMenu levelMenu;

	private Sprite headerImage;
	private Sprite counterImage;
	private Sprite panelImage;
	/**
	 * Shared by the title and the main menu: the title counts it down from `COUNTDOWN_START`, and
	 * the menu counts it up from 0 to drive its slide-in.
	 */
	int countdown;
	/**
	 * Set to 1000 by the exit menu item; `paint` subtracts each frame's time from it and calls
	 * `exitGame` once it reaches 0 or below.
	 */
	int exitCountdown = 0;
	private Sprite footerImage;
	private Sprite fadeImage;
	Sprite rightArrow;
	Sprite leftArrow;
	private Sprite okButton;
	private Sprite backspaceButton;
	private Sprite caretImage;
	private Sprite selectorImage;
	private Sprite boxFill;
	private Sprite boxCorners;
	private Sprite spaceButton;
	private Sprite backgroundImage;
	private Sprite dialogCorners;
	private Sprite dialogButtons;

	private int levelChoice;
	/**
	 * Holds `Integer` sprite ids, filled by `loadImage` and by the background's ids, and handed to
	 * `GameEngine.refreshImages` whenever images are reloaded.
	 */
	Vector loadedImages = new Vector();
	/**
	 * Milliseconds since the last fade-in started; `paint` draws the tiled fade overlay only while
	 * it is below 1000.
	 */
	int fadeInTime;
	/**
	 * Background scroll in thousandths of a pixel; `paintBackground` adds 25 per millisecond,
	 * which is 25 pixels per second.
	 */
	int scrollOffset = 0;
	// key sequence 4-3-7-8, two level digits, then '*' jumps straight to a level
	public int[] cheatCode = {Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM8, 0, 0, Canvas.KEY_STAR};

	/**
	 * Count of cheat-code entries matched so far, an index into `cheatCode`.
	 */
	public int codeIndex = 0;
	/**
	 * Level number built from the two digit keys of the cheat code.
	 */
	public int codeValue = 0;

	public OddNoseCanvas(Midlet midlet) {
		// Passing false keeps key events flowing to `keyPressed` and `keyReleased`.
		super(false);

		// Runs first, so `userId`, `bestRank`, `bestScore`, `playerName` and the vibration flag
		// hold stored or default values before any menu or request uses them.
		loadRecords();
		this.setFullScreenMode(true);

		this.midlet = midlet;
		// The JAD's Hiscore-URL, where it has one, points the hiscores at another server
		if (midlet.getAppProperty("Hiscore-URL") != null) {
			hiscoreUrl = midlet.getAppProperty("Hiscore-URL");
		}

		// `loadImage` also adds each sprite's id to `loadedImages`, so later calls to
		// `refreshImages` reload these sprites.
		rightArrow = loadImage(1);
		leftArrow = loadImage(2);
		headerImage = loadImage(0);
		counterImage = loadImage(34);
		panelImage = loadImage(35);
		footerImage = loadImage(36);
		selectorImage = loadImage(39);
		okButton = loadImage(40);
		backspaceButton = loadImage(41);
		caretImage = loadImage(42);
		spaceButton = loadImage(43);
		boxFill = loadImage(44);
		boxCorners = loadImage(45);
		dialogCorners = loadImage(10);
		dialogButtons = loadImage(11);
		// Fetched directly rather than through `loadImage`, so this sprite's id is not added to
		// `loadedImages`.
		backgroundImage = GameEngine.getSprite(38);
		fadeImage = loadImage(16);

		// the glyph table depends on which font image size is present
		Sprite fontImage = loadImage(37);
		int scale = 1;
		// The last offset, 513, equals the width tested here. This layout uses scale 1 and a glyph
		// height of 17, and padding grows by half, for example from 4 to 6.
		if (fontImage.width == 513) {
			short[] glyphOffsets = {0, 8, 16, 24, 32, 40, 48, 56, 64, 67, 75, 83, 91, 104, 112, 120, 128, 136, 144, 152, 161, 169,
					177, 190, 198, 206, 214, 222, 230, 238, 246, 254, 257, 269, 277, 285, 293, 296, 299, 302, 310, 313,
					322, 325, 328, 336, 343, 356, 367, 372, 377, 390, 398, 403, 411, 419, 427, 435, 443, 451, 459, 467,
					477, 486, 499, 513};
			GameEngine.font = new BitmapFont(fontImage, 1, 2, 17, glyphOffsets);
			GameEngine.padding = GameEngine.padding * 3 / 2;
		} else {
			short[] glyphOffsets = {0, 5, 10, 15, 20, 25, 30, 35, 40, 42, 47, 52, 57, 65, 70, 75, 80, 85, 90, 95, 101, 106, 111,
					119, 124, 129, 134, 139, 144, 149, 154, 159, 161, 168, 173, 178, 183, 185, 187, 189, 194, 196, 202,
					204, 206, 211, 216, 224, 231, 235, 239, 247, 252, 255, 260, 265, 270, 275, 280, 285, 290, 295, 301,
					307, 315, 324};
			int glyphHeight = 11;
			// The wider image gets every offset doubled, so the final 324 becomes 648 and matches
			// the width. Glyph height goes from 11 to 22 and padding doubles along with the scale.
			if (fontImage.width == 648) {
				for (int i = 0; i < glyphOffsets.length; i++) {
					glyphOffsets[i] *= 2;
				}
				scale = 2;
				GameEngine.padding *= 2;
				glyphHeight = 22;
			}
			GameEngine.font = new BitmapFont(fontImage, scale, 2, glyphHeight, glyphOffsets);
		}

		// Item positions in this menu correspond to the `MAIN_MENU_INDEX_*` constants that
		// `handleMenuKey` switches on.
		mainMenu = new OptionMenu(GameEngine.labelsPrimary, rightArrow, leftArrow, 1);

		// A two-item menu with empty labels becomes `GameEngine.menu`; `openSettings` calls
		// `updateMenuLabels` before the settings screen paints it.
		GameEngine.setMenu(new OptionMenu(new String[]{"", ""}, rightArrow, leftArrow, 1));

		// The new instance is not kept here; the following lines reach it through
		// `GameEngine.screen`.
		new GameScreen();
		// With nothing to continue, item 0 is disabled and the selection starts on New Game, the
		// same rule that `returnToMenu` applies later.
		if (!GameEngine.screen.canContinue()) {
			mainMenu.setItemState(0, (byte) 0);
			mainMenu.setSelectedIndex(1);
		}

		GameEngine.mergeIntegers(loadedImages, GameScreen.background.imageIds);

		// Set before the thread starts, so the first repaint shows the loading text.
		state = STATE_LOADING;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Reloads every id in `loadedImages` on a separate thread while `run` keeps repainting the
	 * loading screen. Exceptions are only printed, so the state still advances to the music prompt
	 * when loading fails.
	 */
	private void startLoading() {
		Runnable run = new Runnable() {

			public void run() {
				try {
					GameEngine.refreshImages(loadedImages);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				loadedImages.removeElement(counterImage);
				loadedImages.removeElement(footerImage);
				loadedImages.removeElement(backgroundImage);

				state = STATE_MUSIC_PROMPT;
			}
		};

		Thread thread = new Thread(run);
		thread.start();
	}

	/**
	 * Time of the previous `paint`, used to turn wall-clock time into a per-frame delta.
	 */
	long lastFrameTime;

	public final void paint(Graphics g) {
		if (exiting) {
			return;
		}

		long time = System.currentTimeMillis();
		int frameTime = (int) (time - lastFrameTime);
		// A gap longer than 500 ms counts as 0, so the scroll, countdowns and fades do not jump
		// after a long stall.
		if (frameTime > 500) {
			frameTime = 0;
		}
		lastFrameTime = time;

		// Each state draws its own screen here. Only the loading state returns early; every other
		// state then gets soft keys, any dialog and the fade overlays drawn on top.
		switch (state) {
			case STATE_MENU:
				if (connecting) {
					paintBackground(g, frameTime);
					paintConnecting(g);
					break;
				}
				paintMainMenu(g, frameTime);
				break;

			case STATE_LEVEL_MENU:
				paintBackground(g, frameTime);
				if (levelMenu != null) {
					paintCenteredImage(g, panelImage, 10);
					levelMenu.paint(g, GameEngine.font, getWidth() / 2, getHeight() / 2, true);
				} else {
					state = STATE_MENU;
				}

				break;

			case STATE_TITLE:
				// `updateLayout` resizes the game screen whenever the canvas height has changed
				// since the last check.
				updateLayout();
				paintTitle(g, frameTime);
				break;

			case STATE_VIEW_HISCORES:
				paintBackground(g, frameTime);
				paintScoreList(g, scoreNames[selectedLevel], scoreValues[selectedLevel], levelLimits[selectedLevel]);
				break;

			case STATE_ACTION:
				// The game screen is painted only on frames where `update` returns true.
				if (GameEngine.screen.update(frameTime)) {
					GameEngine.screen.paint(g);
				}
				break;

			case STATE_MUSIC_PROMPT:
				updateLayout();
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				GameEngine.font.drawString(g, "CO ZBYKOM?", getWidth() / 2, getHeight() / 3, 0, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case STATE_ABOUT:
				paintBackground(g, frameTime);

				// Margins are 1/20 of each dimension. The text is drawn twice: the first copy is
				// shifted right and down by a tenth of the line height (for example 2 px for a 22
				// px line) and passes 1 instead of 0, and the unshifted second copy is drawn over
				// it.
				int cx = getWidth() / 20;
				int cy = getHeight() / 20;

				int sx = GameEngine.font.lineHeight / 10;
				GameEngine.drawWrappedText(g,
								"NPOJPAMA: DGECNEP C4LAJEP\n" +
								"DUZAXH: AHDEPC JEDEHJPEH\n" +
								"MYZVKA: OLE DGEHCEH\n" +
								"\u00a9 2007 BEPCUR 1.0.1",
								GameEngine.font, cx + sx, cy + sx, getWidth() - 2 * cx, getHeight() - 2 * cy, 0, 1, true);

				GameEngine.drawWrappedText(g,
								"NPOJPAMA: DGECNEP C4LAJEP\n" +
								"DUZAXH: AHDEPC JEDEHJPEH\n" +
								"MYZVKA: OLE DGEHCEH\n" +
								"\u00a9 2007 BEPCUR 1.0.1",
								GameEngine.font, cx, cy, getWidth() - 2 * cx, getHeight() - 2 * cy, 0, 0, true);
				break;

			case STATE_SPLASH:
				// `drawAnimation` returns true once the animation set by `showSplash` has
				// finished, which moves on to the title.
				if (GameEngine.drawAnimation(g, frameTime, getWidth() / 2, getHeight() / 2, fadeImage)) {
					startGame();
				}
				break;

			case STATE_HISCORE_ENTRY:
				paintBackground(g, frameTime);
				paintCenteredImage(g, panelImage, 10);
				if (connecting) {
					paintConnecting(g);
				} else {
					paintNameEntry(g, frameTime);
				}
				break;

			case STATE_LEVEL_PICK:
				paintBackground(g, frameTime);
				paintLevelSelect(g);
				break;

			case STATE_SETTINGS:
				paintBackground(g, frameTime);
				GameEngine.menu.setArrows(null, null);
				GameEngine.menu.paint(g, GameEngine.font, getWidth() / 2, getHeight() / 2, true);
				break;

			case STATE_LOADING:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				GameEngine.font.drawString(g, "ZAJPYZKA...", getWidth() / 2, getHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
				return;
		}

		paintSoftKeys(g);

		GameEngine.tickDialog(g, frameTime);

		if (fadeInTime < 1000) {
			fadeInTime += frameTime;
			// The value passed is `fadeInTime / 80 - 2`, rising from -2 at 0 ms to 10 at 999 ms.
			GameEngine.drawTiled(g, fadeInTime / 80 - 2, fadeImage);
		}

		if (exitCountdown > 0) {
			exitCountdown -= frameTime;

			// This is the mirror of the fade-in: with `exitCountdown` going from 1000 toward 0,
			// the value falls from 10 to -2.
			GameEngine.drawTiled(g, exitCountdown / 80 - 2, fadeImage);
			if (exitCountdown <= 0) {
				exitGame();
			}
		}
	}

	private void paintConnecting(Graphics g) {
		GameEngine.font.drawWithShadow(g, "NONVTKA", getWidth() / 2, getHeight() / 3, 0, Graphics.HCENTER | Graphics.VCENTER);
		GameEngine.font.drawWithShadow(g, "COEDUHEHUE...", getWidth() / 2, getHeight() / 3 + GameEngine.font.lineHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Only the height is compared, so a change in width alone does not resize the game screen.
	 */
	private void updateLayout() {
		if (GameEngine.screenHeight != getHeight()) {
			GameEngine.screenWidth = getWidth();
			GameEngine.screenHeight = getHeight();
			((GameScreen) GameEngine.screen).setSize(getWidth(), getHeight());
		}
	}

	/**
	 * The arrows are spaced by the width of `measured`, not the full label. For example, with a
	 * 240 px screen, `tw` of 60, 10 px arrows and padding 2, the left arrow lands at 69 and the
	 * right at 171.
	 */
	private void paintLevelSelect(Graphics g) {
		BitmapFont f = GameEngine.font;
		int x = getWidth();
		int y = getHeight();
		f.drawWithShadow(g, "BVFOP YPOBHR", x / 2, y / 4, 0, Graphics.HCENTER | Graphics.VCENTER);
		String label;
		String measured;
		// For `levelChoice` 29 a fixed label is shown and its width is measured from the third
		// character on; any other value shows the prefix plus the number, and only the prefix is
		// measured.
		if (levelChoice == 29) {
			label = "HOBAR UJPA";
			measured = label.substring(2);
		} else {
			label = "YPOBEH\u00DC " + levelChoice;
			measured = "YPOBEH\u00DC ";
		}

		int tw = f.stringWidth(measured);

		f.drawWithShadow(g, label, x / 2, y / 2, 0, Graphics.HCENTER | Graphics.VCENTER);

		leftArrow.draw(g, (x - tw - leftArrow.width) / 2 - 8 * GameEngine.padding, y / 2);
		rightArrow.draw(g, (x + tw + rightArrow.width) / 2 + 8 * GameEngine.padding, y / 2);
	}
	/**
	 * The title counts down from this value, so in practice only a key press ends it, by cutting
	 * `countdown` to 300.
	 */
	private static final int COUNTDOWN_START = 1000000000;

	private void paintMainMenu(Graphics g, int frameTime) {
		countdown += frameTime;
		updateLayout();
		paintBackground(g, frameTime);

		int y = 10;
		paintCenteredImage(g, headerImage, y);

		y = getHeight() / 2;

		// countdown was left at 0 by the title screen, so the menu slides up from below the
		// screen over its first 300 ms. At countdown 0 it is pushed down by the full
		// screen-minus-y plus the menu height.
		if (countdown < 300) {
			// For example, with a 320 px screen (y = 160) and a 100 px menu, at `countdown` 150
			// the menu is pushed down by 150 * 260 / 300 = 130 px.
			y += (300 - countdown) * (getHeight() - y + mainMenu.getTotalHeight(GameEngine.font)) / 300;
		}

		mainMenu.paint(g, GameEngine.font, getWidth() / 2, y, true);

	}

	/**
	 * Ids are added only once, so loading the same sprite twice does not duplicate entries in
	 * `loadedImages`.
	 */
	private Sprite loadImage(int id) {
		Sprite sprite = GameEngine.getSprite(id);
		Integer imageId = new Integer(sprite.id);
		if (!loadedImages.contains(imageId)) {
			loadedImages.addElement(imageId);
		}

		return sprite;
	}

	private void openSettings() {
		GameEngine.updateMenuLabels();
		state = STATE_SETTINGS;
	}

	public final void returnToMenu() {
		state = STATE_MENU;
		// Item state 1 enables Continue when the game screen can continue and 0 disables it; the
		// selection goes to Continue, or to New Game when Continue is off.
		byte x = GameEngine.screen.canContinue() ? (byte) 1 : (byte) 0;
		mainMenu.setItemState(0, x);
		mainMenu.setSelectedIndex(x == 0 ? 1 : 0);
	}

	/**
	 * Puts the title screen at full countdown and restarts the fade-in from 0.
	 */
	private void startGame() {
		playTitleMusic();

		state = STATE_TITLE;
		countdown = COUNTDOWN_START;
		fadeInTime = 0;
	}

	private void showSplash() {
		// Builds a one-frame animation from the background sprite, with 2000 and 0xffffff as its
		// per-frame values; the splash branch of `paint` plays it until `drawAnimation` reports
		// the end.
		GameEngine.setFrames(new Sprite[]{backgroundImage}, new int[]{2000}, new int[]{0xffffff});
		state = STATE_SPLASH;
	}

	private void paintTitle(Graphics g, int frameTime) {
		countdown -= frameTime;

		// Clamping to 0 hands the menu a `countdown` of 0, which the menu then counts up from.
		if (countdown < 0) {
			countdown = 0;
			returnToMenu();
		}

		paintBackground(g, frameTime);

		int y = getHeight();
		int centerx = getWidth();

		// The header drops 1 px every 10 ms from three of its own heights above the top and stops
		// at y = 10. For example, a 40 px header starts at -120 and settles after 1300 ms.
		int headerY = (COUNTDOWN_START - countdown) / 10 - headerImage.height * 3;
		if (headerY > 10) {
			headerY = 10;
		}
		paintCenteredImage(g, headerImage, headerY);
		int x = (centerx - counterImage.width) / 2 + centerx / 5;
		y = y - counterImage.height;

		int offset = 0;
		// In the final 300 ms the counter and footer slide down by up to `getHeight() - y`, which
		// equals the counter's height. For a 60 px counter, at `countdown` 150 the offset is 30.
		if (countdown < 300) {
			offset = (300 - countdown) * (getHeight() - y) / 300;
		}

		counterImage.drawFrame(g, x, y + offset, 0, false);

		y = getHeight() - footerImage.height - 5 + offset;
		footerImage.drawFrame(g, (centerx - footerImage.width) / 2, y, 0, false);

		// The prompt shows during one half of each 1000 ms of the countdown, so it blinks once per
		// second.
		if (countdown % 1000 < 500) {
			GameEngine.font.drawWithShadow(g, "HAGMUTE 5", centerx / 2, y - GameEngine.font.lineHeight - 10, 0, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void paintCenteredImage(Graphics g, Sprite sprite, int y) {
		sprite.drawFrame(g, (getWidth() - sprite.width) / 2, y, 0, false);
	}

	private void paintBackground(Graphics g, int frameTime) {
		// The offset wraps to 0 past 7,000,000, which is 7000 pixels of scroll.
		scrollOffset += 25 * frameTime;

		if (scrollOffset > 7000000) {
			scrollOffset = 0;
		}

		((GameScreen) GameEngine.screen).backgroundDrawn = false;
		SpriteMap background = GameScreen.background;
		// The background height is divided by 1000 before use, the same scale applied to
		// `scrollOffset`.
		int l = background.height / 1000;
		background.draw(g, scrollOffset / 1000, l - getHeight() - 40, l - 250, 0);
	}

	/**
	 * An open dialog decides the labels first, then the state. `connecting` overrides both so that
	 * only the right key shows, and that key cancels the request in `keyPressed`. In play the
	 * labels are drawn plain, elsewhere with a shadow.
	 */
	private void paintSoftKeys(Graphics g) {
		String leftKey = null;
		String rightKey = null;
		int padding = getWidth() / 20;

		BitmapFont f = GameEngine.font;

		if (GameEngine.isDialogActive()) {
			if (state == STATE_ACTION) {
				rightKey = "NPODOLGUT\u00DC";
			} else {
				rightKey = "HAZAD";
			}
		} else {
			switch (state) {
				case STATE_MENU:
					leftKey = "BVFOP";
					break;

				case STATE_ACTION:
					leftKey = GameEngine.screen.leftSoftKeyLabel();
					rightKey = GameEngine.screen.rightSoftKeyLabel();
					break;

				case STATE_MUSIC_PROMPT:
					leftKey = "DA";
					rightKey = "HET";
					break;

				case STATE_VIEW_HISCORES:
				case STATE_ABOUT:
					rightKey = "HAZAD";
					break;

				case STATE_LEVEL_MENU:
				case STATE_LEVEL_PICK:
					leftKey = "BVFOP";
					rightKey = "HAZAD";
					break;

				case STATE_HISCORE_ENTRY:
					leftKey = "BVFOP";
					rightKey = "OTMEHA";
					break;

				case STATE_SETTINGS:
					leftKey = "BVFOP";
					rightKey = "HAZAD";
					break;
			}
		}

		int y = getHeight() - 2 - f.lineHeight;

		if (connecting){
			leftKey = null;
			rightKey = "OTMEHA";
		}

		if (leftKey != null) {
			if (state == STATE_ACTION) {
				f.drawString(g, leftKey, padding, y, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				f.drawWithShadow(g, leftKey, padding, y, 0, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (rightKey != null) {
			if (state == STATE_ACTION) {
				// The right label is right-aligned by subtracting its measured width from the
				// screen width.
				f.drawString(g, rightKey, getWidth() - f.stringWidth(rightKey) - padding, y, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				f.drawWithShadow(g, rightKey, getWidth() - f.stringWidth(rightKey) - padding, y, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	/**
	 * Once true, `paint` draws nothing and the `run` loop ends after its current sleep.
	 */
	boolean exiting = false;

	private void exitGame() {
		exiting = true;
		try {
			// A `MIDletStateChangeException` is only printed; `exiting` stays true either way.
			midlet.destroyApp(false);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	protected final void keyPressed(int keyCode) {
		// Key handling runs in a fixed order: an active connection swallows every key, then an
		// open dialog, then the current state.
		super.keyPressed(keyCode);

		int gameAction = GameEngine.mapKey(keyCode, this);

		if (connecting){
			if (gameAction == GameEngine.KEY_RIGHT_SOFT) {
				// Clearing the flag also makes the network thread skip `readResponse` if it has
				// not reached it yet, so the state stays where it was.
				connecting = false;
			}

			return;
		}

		if (GameEngine.isDialogActive()) {
			if (gameAction == Canvas.DOWN) {
				GameEngine.incrementPress();
			} else if (gameAction == Canvas.UP) {
				GameEngine.decrementPress();
			} else if (gameAction == Canvas.FIRE || gameAction == GameEngine.KEY_LEFT_SOFT || gameAction == GameEngine.KEY_RIGHT_SOFT) {
				GameEngine.hideDialog();
				GameEngine.screen.dialogClosed();
			}

			return;
		}

		switch (state) {
			case STATE_ACTION:
				GameEngine.screen.keyPressed(gameAction);
				break;

			case STATE_SETTINGS:
				handleSettingsKey(gameAction);
				break;

			case STATE_MENU:
				handleMenuKey(keyCode, gameAction);
				break;

			case STATE_TITLE:
				// Any key other than the four directions shortens the title to its last 300 ms, so
				// the header and counter slide out before the menu appears.
				if (!(gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)) {
					countdown = 300;
				}
				break;

			case STATE_MUSIC_PROMPT:
				if (gameAction == GameEngine.KEY_LEFT_SOFT || gameAction == Canvas.FIRE) {
					GameEngine.setMusicEnabled(true);
					showSplash();
				} else if (gameAction == GameEngine.KEY_RIGHT_SOFT) {
					GameEngine.setMusicEnabled(false);
					showSplash();
				}
				// Runs after every key on this prompt, including keys that choose nothing.
				GameEngine.updateMenuLabels();
				break;

			case STATE_LEVEL_MENU:
				if (gameAction == GameEngine.KEY_RIGHT_SOFT) {
					returnToMenu();
					return;
				}

				// `moveSelection` returns -1 until an item is chosen; the chosen index selects
				// which level's table the hiscore view shows.
				int selectedLevel = levelMenu.moveSelection(gameAction);
				if (selectedLevel != -1) {
					state = STATE_VIEW_HISCORES;
					this.selectedLevel = selectedLevel;
				}
				break;

			case STATE_ABOUT:
				if (gameAction == GameEngine.KEY_RIGHT_SOFT || gameAction == Canvas.FIRE) {
					state = STATE_MENU;
				}
				break;

			case STATE_VIEW_HISCORES:
				if (gameAction == GameEngine.KEY_RIGHT_SOFT || gameAction == Canvas.FIRE) {
					state = STATE_LEVEL_MENU;
				}
				break;

			case STATE_LEVEL_PICK:
				switch (gameAction) {
					case Canvas.LEFT:
						// The level choice wraps: with 5 unlocked levels, LEFT from 1 goes to 5
						// and RIGHT from 5 goes to 1.
						levelChoice--;
						if (levelChoice < 1) {
							levelChoice = GameEngine.screen.getUnlockedLevels();
						}
						break;

					case Canvas.RIGHT:
						levelChoice++;
						if (levelChoice > GameEngine.screen.getUnlockedLevels()) {
							levelChoice = 1;
						}
						break;

					case GameEngine.KEY_RIGHT_SOFT:
						returnToMenu();
						break;

					case GameEngine.KEY_LEFT_SOFT:
					case Canvas.FIRE:
						state = STATE_ACTION;
						GameEngine.screen.startLevel(levelChoice);
						break;
				}
				break;

			case STATE_HISCORE_ENTRY:
				handleKeyboardKey(gameAction);
				break;
		}
	}

	/**
	 * The raw `keyCode` is checked against the cheat code before the same key drives menu
	 * navigation, so both happen on one press. For example, 4, 3, 7, 8, 1, 2, * gives `codeValue`
	 * 12 and starts level 12; a wrong key that equals the first code restarts matching at index 1.
	 */
	private void handleMenuKey(int keyCode, int gameAction) {
		// a zero in the cheat code accepts any key (the level digits)
		if (keyCode == cheatCode[codeIndex] || cheatCode[codeIndex] == 0) {
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				if (codeIndex == 4) {
					codeValue = (keyCode - Canvas.KEY_NUM0) * 10;
				}
				if (codeIndex == 5) {
					codeValue += (keyCode - Canvas.KEY_NUM0);
				}
			}
			codeIndex++;
		} else if (keyCode == cheatCode[0]) {
			codeIndex = 1;
		} else {
			codeIndex = 0;
		}

		// Reaching index 7 means all seven entries matched. Only levels 1 to 49 start, and the
		// counters reset either way.
		if (codeIndex > 6) {
			if (codeValue > 0 && codeValue < 50) {
				GameEngine.screen.startLevel(codeValue);
				// Resetting the frame clock makes the level's first frame measure from this
				// moment.
				lastFrameTime = System.currentTimeMillis();
				state = STATE_ACTION;
			}
			codeValue = 0;
			codeIndex = 0;
		}

		int selected = mainMenu.moveSelection(gameAction);
		if (selected != -1) {
			switch (selected) {
				case MAIN_MENU_INDEX_CONTINUE:
					if (GameEngine.screen.canContinue()) {

						state = STATE_ACTION;
						GameEngine.screen.continueGame();
					}
					break;

				case MAIN_MENU_INDEX_NEW_GAME:
					// With more than one level unlocked, the picker opens on the highest unlocked
					// level; otherwise level 1 starts at once.
					if (GameEngine.screen.getUnlockedLevels() > 1) {
						levelChoice = GameEngine.screen.getUnlockedLevels();
						state = STATE_LEVEL_PICK;
					} else {
						GameEngine.screen.startLevel(1);
						state = STATE_ACTION;
					}
					break;

				case MAIN_MENU_INDEX_INSTRUCTIONS: {
					int paddingX = getWidth() / 20;
					int paddingY = getHeight() / 20;
					GameEngine.showDialog("DBUGEHUE:\n4-BLEBO\n6-BNPABO\n5-KUHYT\u00DC WAPUK,ECLU OH ECT\u00DC\n2-NPVGOK", null, paddingX, paddingY, getWidth() - 2 * paddingX, getHeight() - 3 * paddingY, false, -1, dialogButtons, dialogCorners);
					break;
				}

				case MAIN_MENU_INDEX_HISCORES:
					// A null name builds the request without name, score or level parameters, so
					// the reply only refreshes the tables and opens the level menu.
					submitScore(null, 0, 0);
					break;

				case MAIN_MENU_INDEX_SETTINGS:
					openSettings();
					break;

				case MAIN_MENU_INDEX_ABOUT:
					state = STATE_ABOUT;
					break;

				case MAIN_MENU_INDEX_EXIT:
					// Exiting starts a 1000 ms fade-out in `paint` rather than stopping at once.
					exitCountdown = 1000;
					break;
			}
		}
	}

	/**
	 * Releases are passed on only during play.
	 */
	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		int gameAction = GameEngine.mapKey(keyCode, this);

		switch (state) {
			case STATE_ACTION:
				GameEngine.screen.keyReleased(gameAction);
				break;
		}
	}

	protected final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	private static void playTitleMusic() {
		GameEngine.playMusic(0);
		GameEngine.startMusic(2);
	}
	/**
	 * States only need distinct values; no state here uses 5.
	 */
	private static final int STATE_ACTION = 0;
	private static final int STATE_SPLASH = 1;
	private static final int STATE_MENU = 2;
	private static final int STATE_TITLE = 3;
	private static final int STATE_MUSIC_PROMPT = 4;
	private static final int STATE_ABOUT = 6;
	private static final int STATE_LEVEL_MENU = 7;
	private static final int STATE_VIEW_HISCORES = 8;
	private static final int STATE_HISCORE_ENTRY = 9;
	private static final int STATE_LEVEL_PICK = 10;
	private static final int STATE_SETTINGS = 11;
	private static final int STATE_LOADING = 12;
	/**
	 * Written from the key-event thread, the `run` loop, the loader thread and the network thread.
	 */
	public int state;

	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		startLoading();

		while (true) {
			repaint();

			switch (state) {
				case STATE_ACTION:
					int result = GameEngine.screen.getResult();

					// Result 1 ends the round and result 2 exits the application. After a round
					// ends, images are reloaded whichever screen comes next.
					if (result == 1) {
						fadeInTime = 0;
						// Name entry is offered only when the game has ended with a score above
						// 100; otherwise the title music restarts and the main menu returns.
						if (GameEngine.screen.gameEnded && GameEngine.screen.score > 100) {

							showHiscoreEntry(GameEngine.screen.score, GameEngine.screen.levelNumber);
						} else {
							playTitleMusic();
							returnToMenu();
						}
						try {
							GameEngine.refreshImages(loadedImages);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (result == 2) {
						exitGame();
					}
					break;
			}

			try {
				// A 30 ms pause between repaint requests paces the loop; `paint` measures the real
				// time between frames itself.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (exiting) {
				break;
			}
		}
	}
	/**
	 * Per-level score tables filled by `readResponse`, indexed by `selectedLevel` and then by row.
	 */
	String[][] scoreNames;
	String[][] scoreValues;
	/**
	 * Per-level row index passed to `paintScoreList` as the row to outline.
	 */
	int[] levelLimits;
	String[] levelNames;
	/**
	 * Rank number of each level's first listed row; row i is shown as base + i.
	 */
	int[] rankBases;
	int selectedLevel;
	/**
	 * Level index sent back by the server; after a score submission it becomes `selectedLevel` so
	 * that level's table opens.
	 */
	int savedLevel;
	int bestScore;
	/**
	 * -1 means no rank is known. When set, it is sent as `&no=` and it is stored in the record
	 * store.
	 */
	int bestRank;
	/**
	 * -1 until the server assigns an id in `readResponse`; otherwise it is sent as `&userid=`.
	 */
	int userId;
	String playerName;
	String enteredName;
	int score;
	int scoreLevel;
	private final static int MAIN_MENU_INDEX_CONTINUE = 0;
	private final static int MAIN_MENU_INDEX_NEW_GAME = 1;
	private final static int MAIN_MENU_INDEX_INSTRUCTIONS = 2;
	private final static int MAIN_MENU_INDEX_HISCORES = 3;
	private final static int MAIN_MENU_INDEX_SETTINGS = 4;
	private final static int MAIN_MENU_INDEX_ABOUT = 5;
	private final static int MAIN_MENU_INDEX_EXIT = 6;

	/**
	 * The panel image is drawn only when all rows plus one fit below it. For example, rows of 13
	 * px with 10 names need 143 px; on a 320 px screen with an 80 px panel, 220 px are free, so
	 * the list starts at y = 100. Otherwise the list starts at y = 20 with no panel.
	 */
	private void paintScoreList(Graphics g, String[] names, String[] values, int highlightRow) {
		int y = 20;
		int x = 10 + 3 * GameEngine.padding;
		BitmapFont f = GameEngine.font;
		// The name column begins five widths of the digit '2' to the right of the rank.
		int nameWidth = f.charAdvance('2') * 5;

		int height = (GameEngine.font.lineHeight + GameEngine.padding / 2) * (names.length + 1);
		int av = getHeight() - (panelImage.height + 20);
		if (height < av) {
			paintCenteredImage(g, panelImage, 10);
			y = panelImage.height + 20;
		}

		int lineHeight = GameEngine.font.lineHeight + GameEngine.padding / 2;
		for (int i = 0; i < names.length; i++) {

			if (i == highlightRow) {
				g.setColor(0xFFFFFF);
				g.drawLine(x - GameEngine.padding + 1, y + 1, getWidth() - (x - GameEngine.padding) - 1, y + 1);
				g.drawLine(x - GameEngine.padding + 1, y + lineHeight - 2, getWidth() - (x - GameEngine.padding) - 1, y + lineHeight - 2);
				g.drawLine(x - GameEngine.padding, y + 1 + 1, x - GameEngine.padding, y - 1 + lineHeight - 2);
				g.drawLine(getWidth() - (x - GameEngine.padding), y + 1 + 1, getWidth() - (x - GameEngine.padding), y - 1 + lineHeight - 2);

			}
			String str = (rankBases[selectedLevel] + i) + ".";
			GameEngine.font.drawWithShadow(g, str, x, y, 0, Graphics.TOP | Graphics.LEFT);
			GameEngine.font.drawWithShadow(g, names[i], x + nameWidth, y, 0, Graphics.TOP | Graphics.LEFT);
			GameEngine.font.drawWithShadow(g, values[i], getWidth() - x, y, 0, Graphics.TOP | Graphics.RIGHT);

			y += lineHeight;
		}
	}

	private void handleSettingsKey(int gameAction) {
		// Music is restarted only when this key turned it from off to on.
		boolean wasMuted = !GameEngine.isMusicEnabled();

		GameEngine.handleMenuSelection(gameAction);

		if (GameEngine.isMusicEnabled() && wasMuted) {
			playTitleMusic();
		}

		// Leaving settings writes the vibration flag and the other saved fields back to the record
		// store.
		if (gameAction == GameEngine.KEY_RIGHT_SOFT) {
			saveRecords();
			returnToMenu();
		}
	}

	/**
	 * These defaults use -1 to mean no server id and no rank.
	 */
	private void resetRecords() {
		userId = -1;
		bestRank = -1;
		bestScore = 0;
		playerName = "";
	}

	/**
	 * Record 1 holds, in order: int `userId`, int `bestRank`, int `bestScore`, UTF `playerName`
	 * and boolean vibration, matching `saveRecords`. A missing store is recreated with defaults; a
	 * store that fails to read is reset to defaults and deleted.
	 */
	private void loadRecords() {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("data", false);
		} catch (RecordStoreNotFoundException e) {
			resetRecords();
			saveRecords();
		} catch (Exception e) {
			resetRecords();
			saveRecords();
		}

		try {
			if (rs != null) {
				byte[] b = rs.getRecord(1);
				ByteArrayInputStream b2 = new ByteArrayInputStream(b);
				DataInputStream dis = new DataInputStream(b2);

				userId = dis.readInt();
				bestRank = dis.readInt();
				bestScore = dis.readInt();
				playerName = dis.readUTF();
				GameEngine.vibrationEnabled = dis.readBoolean();
			}

		} catch (Exception e) {

			try {
				resetRecords();
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("data");
			} catch (Exception e2) {
			}
		}

		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The first save adds the record and later saves overwrite record 1, so the store only ever
	 * needs that one record.
	 */
	private void saveRecords() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("data", true);

			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(b);
			dos.writeInt(userId);
			dos.writeInt(bestRank);
			dos.writeInt(bestScore);
			dos.writeUTF(playerName);
			dos.writeBoolean(GameEngine.vibrationEnabled);

			if (rs.getNumRecords() == 0) {
				rs.addRecord(b.toByteArray(), 0, b.size());
			} else {
				rs.setRecord(1, b.toByteArray(), 0, b.size());
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			// A failed write still closes the store.
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
	private String hiscoreUrl = "http://hiscores.example/gamedata/hiscore.php?game=oddnose";
	private String requestUrl;
	/**
	 * True while a hiscore request is in flight; it switches painting to the connecting text and
	 * soft keys to cancel only.
	 */
	private boolean connecting = false;

	/**
	 * The reply starts with a status byte, and any non-zero status leaves everything unchanged.
	 * Then come int user id, int rank, byte level count and byte saved level. Each level has a UTF
	 * name, a byte row count, an int highlight row and an int rank base, followed by rows of UTF
	 * name and int score.
	 */
	private void readResponse(DataInputStream is) throws IOException {
		byte status = is.readByte();

		if (status != 0) {
			return;
		}

		userId = is.readInt();

		int r = is.readInt();
		// A rank is kept only with a score above the stored best; -2 clears the stored rank.
		if (r >= 0 && score > bestScore) {
			bestScore = score;
			bestRank = r;
		} else if (r == -2) {
			bestRank = -1;
		}

		int levelAmt = is.readByte();
		savedLevel = is.readByte();

		scoreNames = new String[levelAmt][];
		scoreValues = new String[levelAmt][];
		levelLimits = new int[levelAmt];
		levelNames = new String[levelAmt];
		rankBases = new int[levelAmt];

		for (int i = 0; i < levelAmt; i++) {
			String levelName = is.readUTF().toUpperCase();
			int levelScoresAmt = is.readByte();
			int levelLimitAmt = is.readInt();
			int rankBase = is.readInt();

			rankBases[i] = rankBase;
			levelLimits[i] = levelLimitAmt;
			levelNames[i] = levelName;

			scoreNames[i] = new String[levelScoresAmt];
			scoreValues[i] = new String[levelScoresAmt];

			for (int j = 0; j < levelScoresAmt; j++) {
				String name = is.readUTF().toUpperCase();
				String value = String.valueOf(is.readInt());

				scoreNames[i][j] = name;
				scoreValues[i][j] = value;
			}
		}

		levelMenu = new OptionMenu(levelNames, rightArrow, leftArrow, 1);

		// After a submission the saved level's table opens; a plain lookup opens the level menu
		// instead.
		if (state == STATE_HISCORE_ENTRY) {
			selectedLevel = savedLevel;
			state = STATE_VIEW_HISCORES;
		} else {
			state = STATE_LEVEL_MENU;
		}

		saveRecords();
	}

	/**
	 * The URL is built on the calling thread and the request runs on its own thread, so painting
	 * and keys keep working and cancel stays possible. Spaces become underscores: a name "AB C"
	 * with 250 points on level 3 adds `&name=AB_C&score=250&level=3`.
	 */
	private void submitScore(final String name, final int points, final int level) {

		requestUrl = name != null ? hiscoreUrl + "&name=" + name.replace(' ', '_') + "&score=" + points + "&level=" + level : hiscoreUrl;

		if (bestRank != -1) {
			requestUrl += "&no=" + bestRank;
		}

		if (userId != -1) {
			requestUrl += "&userid=" + userId;
		}

		Runnable run = new Runnable() {

			public void run() {
				DataInputStream dis = null;
				HttpConnection conn = null;
				try {
					connecting = true;
					conn = (HttpConnection) Connector.open(requestUrl, Connector.READ, true);
					if (conn == null){
						connecting = false;
						returnToMenu();
						return;
					}
					conn.setRequestMethod(HttpConnection.GET);

					// The status code is not checked; the call makes the request go out before the
					// response stream is opened.
					conn.getResponseCode();

					dis = conn.openDataInputStream();
					// If the user cancelled during the request, the reply is read no further and
					// nothing changes.
					if (connecting) {
						readResponse(dis);
					}

					dis.close();
					conn.close();
				} catch (Exception e) {
					connecting = false;
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}

					// On any failure a message dialog appears, inset by 1/10 of the width and 1/5
					// of the height.
					int paddingX = getWidth() / 10;
					int paddingY = getHeight() / 5;
					GameEngine.showDialog("HET COEDUHEHUR", null, paddingX, paddingY, getWidth() - 2 * paddingX, getHeight() - 3 * paddingY, false, -1, null, dialogCorners);
				}

				// Both the success and failure paths end here; the null-connection early return
				// clears the flag itself.
				connecting = false;
			}
		};

		Thread thread = new Thread(run);
		thread.start();

	}

	private void showHiscoreEntry(int points, int level) {
		state = STATE_HISCORE_ENTRY;
		// Name entry starts from the stored player name, so a returning player can confirm it
		// directly.
		enteredName = playerName;
		score = points;
		scoreLevel = level;
		System.out.println("hiscorelevel: " + level);
	}
	int blinkTime;
	/**
	 * Twenty-six letters plus a space, laid out ten per row: indices 20 to 26 fill a short third
	 * row. Cursor 27 means backspace and 28 means OK.
	 */
	private final char[] keyboardLetters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};
	private int keyboardCursor = 0;
	/**
	 * Grid columns under which the backspace and OK buttons sit, in a row below the letters.
	 */
	int backspaceColumn = 8;
	int okColumn = 9;

	private void paintNameEntry(Graphics g, int frameTime) {
		BitmapFont font = GameEngine.font;
		blinkTime += frameTime;
		// Column c of the grid is centred at `colWidth * (2 + c)`, so the ten columns span 2 to 11
		// of 13 slots. With 27 keys, `rows` is 3.
		int colWidth = getWidth() / 13;
		int rowHeight = font.lineHeight + GameEngine.padding * 2;
		int rows = keyboardLetters.length / 10 + 1;
		int y = getHeight() / 2;

		GameEngine.drawFrame(g, colWidth, y - 2 * rowHeight, getWidth() - 2 * colWidth, (rows + 3) * rowHeight, boxCorners, boxFill, -1);

		int ey = y - (rowHeight * 3 / 2) + GameEngine.padding;
		font.drawString(g, enteredName, colWidth * 3, ey, 0, Graphics.TOP | Graphics.LEFT);

		if (blinkTime % 1000 < 500) {
			caretImage.drawFrame(g, (colWidth * 3) + font.stringWidth(enteredName) + GameEngine.padding, ey + font.glyphHeight - caretImage.height, 0, false);
		}

		int i;
		for (i = 0; i < keyboardLetters.length; i++) {
			int x = i % 10;
			int n = i / 10;

			x = colWidth * (2 + x);
			int cy = y + rowHeight * n;

			if (i == keyboardCursor) {
				selectorImage.drawFrame(g, x - selectorImage.width / 2, cy - (selectorImage.height - font.lineHeight) / 2 + 1, 0, false);
			}

			font.drawString(g, "" + keyboardLetters[i], x, cy, 0, Graphics.TOP | Graphics.HCENTER);
		}

		// Steps back to index 26, the space cell, which gets the space button image drawn over its
		// glyph.
		i--;
		int x = colWidth * (2 + i % 10);
		int cy = y + rowHeight * (i / 10);
		spaceButton.drawFrame(g, x - backspaceButton.width / 2 + GameEngine.padding - GameEngine.padding / 2, cy - spaceButton.height + font.glyphHeight, 0, false);

		// The button row sits one row below the letters, backspace at slot 10 and OK at slot 11.
		cy = y + rowHeight * rows;
		x = colWidth * (2 + backspaceColumn);

		if (keyboardCursor == keyboardLetters.length) {
			selectorImage.drawFrame(g, x - selectorImage.width / 2, cy - (selectorImage.height - backspaceButton.height) / 2, 0, false);
		}
		backspaceButton.drawFrame(g, x - backspaceButton.width / 2, cy, 0, false);


		x = colWidth * (2 + okColumn);

		if (keyboardCursor == keyboardLetters.length + 1) {
			selectorImage.drawFrame(g, x - selectorImage.width / 2, cy - (selectorImage.height - okButton.height) / 2, 0, false);
		}
		okButton.drawFrame(g, x - okButton.width / 2, cy, 0, false);
	}

	private void handleKeyboardKey(int gameAction) {
		switch (gameAction) {

			case GameEngine.KEY_RIGHT_SOFT:
				returnToMenu();

				break;

			case Canvas.FIRE:
			case GameEngine.KEY_LEFT_SOFT:
				if (keyboardCursor < keyboardLetters.length) {
					// Names are capped at 10 characters; extra letters are ignored.
					if (enteredName.length() < 10) {
						enteredName += keyboardLetters[keyboardCursor];
					}
				} else if (keyboardCursor == (keyboardLetters.length)) {
					if (enteredName.length() > 0) {
						enteredName = enteredName.substring(0, enteredName.length() - 1);
					}
				} else if (keyboardCursor == (keyboardLetters.length + 1)) {
					// OK with an empty name does nothing, so no nameless score is sent.
					if (enteredName.length() > 0) {
						playerName = enteredName;
						submitScore(playerName, score, scoreLevel);
					}
				}

				break;

			case Canvas.UP:
				// From the buttons, adding 1 before subtracting 10 lands in their own column of
				// the last full row: backspace goes 27 to 18 (column 8) and OK goes 28 to 19
				// (column 9).
				if (keyboardCursor == keyboardLetters.length || keyboardCursor == keyboardLetters.length + 1) {
					keyboardCursor++;
				}
				keyboardCursor -= 10;
				if (keyboardCursor < 0) {
					// Moving up past the top row wraps to the buttons: column 9 goes to OK, any
					// other column to backspace, for example 3 goes to -7 and then backspace.
					if (keyboardCursor + 10 > backspaceColumn) {
						keyboardCursor = keyboardLetters.length + 1;
					} else {
						keyboardCursor = keyboardLetters.length;
					}
				}
				break;
			case Canvas.DOWN:
				if (keyboardCursor == keyboardLetters.length) {
					// From the buttons, DOWN wraps to the top row in their own column.
					keyboardCursor = backspaceColumn;
				} else if (keyboardCursor == (keyboardLetters.length + 1)) {
					keyboardCursor = okColumn;
				} else {
					keyboardCursor += 10;
					if (keyboardCursor >= keyboardLetters.length) {
						// Past the last key, column 9 goes to OK and every other column to
						// backspace: 17 goes to 27 (column 7, backspace) and 19 goes to 29 (OK).
						if (keyboardCursor % 10 > backspaceColumn) {
							keyboardCursor = keyboardLetters.length + 1;
						} else {
							keyboardCursor = keyboardLetters.length;
						}
					}
				}
				break;
			case Canvas.LEFT:
				if (keyboardCursor == keyboardLetters.length) {
					keyboardCursor = (keyboardLetters.length + 1);
				} else if (keyboardCursor == (keyboardLetters.length + 1)) {
					keyboardCursor = (keyboardLetters.length);
				} else if (keyboardCursor % 10 == 0) {
					// Column 0 wraps to column 9 of the same row, clamped on the short last row:
					// 20 becomes 29, then 26.
					keyboardCursor += 9;
					if (keyboardCursor >= keyboardLetters.length) {
						keyboardCursor = keyboardLetters.length - 1;
					}
				} else {
					keyboardCursor--;
				}
				break;
			case Canvas.RIGHT:
				if (keyboardCursor == keyboardLetters.length) {
					keyboardCursor = (keyboardLetters.length + 1);
				} else if (keyboardCursor == (keyboardLetters.length + 1)) {
					keyboardCursor = (keyboardLetters.length);
				} else if (keyboardCursor == keyboardLetters.length - 1) {
					// The last key wraps to the start of its own row, 26 to 20.
					keyboardCursor = 10 * (keyboardCursor / 10);
				} else if (keyboardCursor % 10 == 9) {
					keyboardCursor -= 9;
				} else {
					keyboardCursor++;
				}
				break;
		}

	}
}
