package selrarel.oddnose;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

import selrarel.GameEngine;

/**
 * Runs the MIDlet in headless MicroEmulator, the way a phone runs it, and drives its canvas with
 * the emulator's key codes.
 */
public final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static final int ACTION = 0, SPLASH = 1, MENU = 2, COUNTDOWN = 3, MUSIC_PROMPT = 4, CONTACT = 6,
			LEVEL_MENU = 7, VIEW_HISCORES = 8, HISCORE_ENTRY = 9, LEVEL_PICK = 10, SETTINGS = 11;

	public static OddNoseCanvas canvas;

	/**
	 * Starts a new instance of the MIDlet and waits for its music prompt. The JAD sets the given
	 * extra attributes ("Name: value").
	 */
	static synchronized OddNoseCanvas launch(String... attributes) throws Exception {
		if (canvas != null) {
			canvas.exiting = true;
			Midlet.canvas = null;
		}
		File jad = new File("target/test.jad");
		StringBuffer text = new StringBuffer("MIDlet-1: OddNose, , selrarel.oddnose.Midlet\nMIDlet-Name: OddNose\n"
				+ "MIDlet-Vendor: Selrarel\nMIDlet-Version: 1.0.1\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		for (int i = 0; i < attributes.length; i++) {
			text.append(attributes[i]).append('\n');
		}
		FileOutputStream out = new FileOutputStream(jad);
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "selrarel.oddnose.Midlet", "--propertiesjad", jad.getPath()});
		long end = System.currentTimeMillis() + 10000;
		while (Midlet.canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		canvas = (OddNoseCanvas) Midlet.canvas;
		waitFor(MUSIC_PROMPT);
		return canvas;
	}

	/**
	 * Brings a running MIDlet, or a new one with music off, to the main menu with its first item
	 * selected.
	 */
	public static OddNoseCanvas menu() throws Exception {
		if (canvas == null || canvas.exiting) {
			launch();
			press(SOFT_RIGHT);
		}
		if (canvas.state == SPLASH) {
			waitFor(COUNTDOWN);
		}
		if (canvas.state == COUNTDOWN) {
			press('5');
		}
		waitFor(MENU);
		canvas.returnToMenu();
		return canvas;
	}

	/**
	 * Selects main menu item 0 (continue) to 6 (exit) from the menu.
	 */
	static void choose(int item) throws Exception {
		menu();
		for (int i = GameEngine.effects.isOnGround() ? 0 : 1; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static Object engineField(String name) throws Exception {
		Field field = GameEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static void waitFor(int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (canvas.state != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + canvas.state + ", waited for " + state);
			}
			Thread.sleep(20);
		}
	}
}
