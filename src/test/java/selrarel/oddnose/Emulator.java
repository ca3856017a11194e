package selrarel.oddnose;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import selrarel.GameEngine;
import selrarel.MapObject;
import selrarel.SpriteMap;

/**
 * Runs the MIDlet in headless MicroEmulator, the way a phone runs it, and drives its canvas with
 * the emulator's key codes.
 */
public final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static final int ACTION = 0, SPLASH = 1, MENU = 2, COUNTDOWN = 3, MUSIC_PROMPT = 4, CONTACT = 6,
			LEVEL_MENU = 7, VIEW_HISCORES = 8, HISCORE_ENTRY = 9, LEVEL_PICK = 10, SETTINGS = 11;

	public static OddNoseCanvas canvas;

	// Further JAD attributes ("Name: value") of the next starts
	static String[] attributes = {};

	/**
	 * Starts a new instance of the MIDlet and waits for its music prompt.
	 */
	static synchronized OddNoseCanvas launch() throws Exception {
		if (canvas != null) {
			canvas.exiting = true;
			Midlet.canvas = null;
		} else {
			// The first start in this JVM is on a new phone, with no records from an earlier run
			File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
			for (int i = 0; suites != null && i < suites.length; i++) {
				File[] stores = suites[i].listFiles();
				for (int j = 0; stores != null && j < stores.length; j++) {
					stores[j].delete();
				}
			}
		}
		// A phone starts each run in a new VM; the engine's statics say the screen is not laid out
		GameEngine.screenHeight = 0;
		File jad = new File("target/test.jad");
		StringBuffer text = new StringBuffer("MIDlet-1: OddNose, , selrarel.oddnose.Midlet\nMIDlet-Name: OddNose\n"
				+ "MIDlet-Vendor: Selrarel\nMIDlet-Version: 1.0.1\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
		for (int i = 0; i < attributes.length; i++) {
			text.append(attributes[i]).append('\n');
		}
		FileOutputStream out = new FileOutputStream(jad);
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "selrarel.oddnose.Midlet", "--propertiesjad", jad.getPath()});
		waitUntil("the MIDlet's canvas", () -> Midlet.canvas != null, 10000);
		canvas = (OddNoseCanvas) Midlet.canvas;
		waitFor(MUSIC_PROMPT);
		// As the first layout does, should an earlier start have laid out the shared statics
		screen().setSize(canvas.getWidth(), canvas.getHeight());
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
		} else if (canvas.state != MENU) {
			// A shortcut from any other screen, for the tests' setup only
			canvas.returnToMenu();
		}
		GameEngine.hideDialog();
		waitFor(MENU);
		canvas.returnToMenu();
		return canvas;
	}

	/**
	 * Selects main menu item 0 (continue) to 6 (exit) from the menu.
	 */
	static void choose(int item) throws Exception {
		menu();
		for (int i = GameEngine.screen.canContinue() ? 0 : 1; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static Object engineField(String name) throws Exception {
		return field(GameEngine.class, null, name).get(null);
	}

	static GameScreen screen() {
		return (GameScreen) GameEngine.screen;
	}

	/**
	 * Enters the level code 4, 3, 7, 8, the two digits and '*' in the main menu.
	 */
	static void enterCode(int level) throws Exception {
		menu();
		int[] keys = {'4', '3', '7', '8', '0' + level / 10, '0' + level % 10, '*'};
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	static void waitLoaded(int level) throws Exception {
		waitUntil("level " + level + " loaded (" + canvas.state + " " + screen().levelNumber + " " + get(screen(), "loading") + " " + get(screen(), "fadeInTimer") + ")", () -> canvas.state == ACTION && screen().levelNumber == level
				&& !(Boolean) get(screen(), "loading") && (Integer) get(screen(), "fadeInTimer") <= 0, 10000);
	}

	static void startLevel(int level) throws Exception {
		enterCode(level);
		waitLoaded(level);
	}

	/**
	 * Starts level 1 on its last life with the given score and drops the player into its first
	 * gap.
	 */
	static GameScreen loseLastLife(int score) throws Exception {
		startLevel(1);
		GameScreen s = screen();
		s.lives = 0;
		s.score = score;
		put(160, 250);
		return s;
	}

	/**
	 * Puts the player's origin at (x, y) in pixels, falling, with the camera on it, and lets the
	 * game land it.
	 */
	static void put(int x, int y) throws Exception {
		GameScreen s = screen();
		Method setPosition = GameScreen.class.getDeclaredMethod("setPosition", int.class, int.class);
		setPosition.setAccessible(true);
		s.carried = null;
		s.attached = false;
		s.velocityX = s.velocityY = 0;
		setPosition.invoke(s, x * 1000, y * 1000);
		Method updateCamera = GameScreen.class.getDeclaredMethod("updateCamera", int.class, boolean.class);
		updateCamera.setAccessible(true);
		updateCamera.invoke(s, 0, true);
	}

	/**
	 * Every object of the level being played.
	 */
	static Vector objects() throws Exception {
		SpriteMap map = screen().level;
		Vector all = new Vector((Vector) get(map, "movingObjects"));
		Vector[][] cells = (Vector[][]) get(map, "cellBuckets");
		for (int x = 0; x < cells.length; x++) {
			for (int y = 0; y < cells[x].length; y++) {
				for (int i = 0; i < cells[x][y].size(); i++) {
					if (!all.contains(cells[x][y].elementAt(i))) {
						all.addElement(cells[x][y].elementAt(i));
					}
				}
			}
		}
		return all;
	}

	static MapObject object(int type, int x) throws Exception {
		Vector all = objects();
		for (int i = 0; i < all.size(); i++) {
			MapObject o = (MapObject) all.elementAt(i);
			if (o.type == type && Math.abs(o.posX / 1000 - x) <= 50) {
				return o;
			}
		}
		throw new AssertionError("no object " + type + " near x " + x);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), o, name).set(o, value);
	}

	private static Field field(Class c, Object o, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void waitUntil(String what, Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static void waitFor(int state) throws Exception {
		waitUntil("state " + state, () -> canvas.state == state, 10000);
	}
}
