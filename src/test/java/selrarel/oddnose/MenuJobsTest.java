/*
 * Drives the emulated game through its opening prompt, title and main menu items with keypresses,
 * checking the canvas state, engine flags and saved settings after each step. Answering the prompt
 * with SOFT_RIGHT leaves music off and no player, while FIRE turns it on.
 */
package selrarel.oddnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selrarel.oddnose.Emulator.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import selrarel.GameEngine;

public class MenuJobsTest {

	@Test
	public void startsThroughPromptSplashAndTitleToTheMenuWithoutMusic() throws Exception {
		launch();
		press(SOFT_RIGHT);
		waitFor(SPLASH);
		waitFor(COUNTDOWN);
		assertFalse(GameEngine.isMusicEnabled());
		assertNull(engineField("player"));
		press(UP);
		// The pause gives UP time to act, so a move off the title would show in the state check
		// below.
		Thread.sleep(400);
		assertEquals("directions stay on the title", COUNTDOWN, canvas.state);
		// Unlike the direction key, '5' leaves the title for the menu.
		press('5');
		waitFor(MENU);
	}

	@Test
	public void musicPlaysTrackZeroAtTheTitleWhenTurnedOn() throws Exception {
		launch();
		press(FIRE);
		waitFor(COUNTDOWN);
		assertTrue(GameEngine.isMusicEnabled());
		assertNotNull(engineField("player"));
		assertEquals(new Integer(0), engineField("currentTrack"));
	}

	@Test
	public void instructionsOpenAndCloseAsADialog() throws Exception {
		choose(2);
		assertTrue(GameEngine.isDialogActive());
		// Scrolling inside the dialog must not close it; FIRE does.
		press(DOWN);
		press(UP);
		assertTrue(GameEngine.isDialogActive());
		press(FIRE);
		assertFalse(GameEngine.isDialogActive());
		assertEquals(MENU, canvas.state);
	}

	@Test
	public void settingsToggleMusicAndVibrationAndSaveOnLeaving() throws Exception {
		choose(4);
		assertEquals(SETTINGS, canvas.state);
		boolean music = GameEngine.isMusicEnabled(), vibration = GameEngine.vibrationEnabled;
		press(FIRE);
		assertEquals(!music, GameEngine.isMusicEnabled());
		// A player object exists exactly when music is on.
		assertEquals(!music, engineField("player") != null);
		press(DOWN);
		press(FIRE);
		assertEquals(!vibration, GameEngine.vibrationEnabled);
		press(SOFT_RIGHT);
		assertEquals(MENU, canvas.state);

		// Leaving settings saved record 1 of store "data"; three ints and a UTF string precede the
		// vibration flag, so they are read and dropped.
		RecordStore store = RecordStore.openRecordStore("data", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readUTF();
		assertEquals(!vibration, in.readBoolean());
	}

	@Test
	public void aboutOpensAndGoesBack() throws Exception {
		choose(5);
		assertEquals(CONTACT, canvas.state);
		press(SOFT_RIGHT);
		assertEquals(MENU, canvas.state);
	}

	@Test
	public void exitFadesOutAndDestroysTheMidlet() throws Exception {
		choose(6);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof Midlet);
		// Midway through the fade exiting is still false; the loop below then polls every 20 ms
		// for up to 5 s.
		Thread.sleep(300);
		assertFalse("still fading", canvas.exiting);
		long end = System.currentTimeMillis() + 5000;
		while (!canvas.exiting && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(canvas.exiting);
		// Once exiting is set, 200 ms is allowed before checking that the MIDlet was replaced.
		Thread.sleep(200);
		assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
