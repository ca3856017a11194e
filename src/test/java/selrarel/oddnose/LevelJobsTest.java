/*
 * Plays whole tasks through the running MIDlet's key handling: starting, continuing and quitting
 * games, moving, jumping and collecting on level 1, running out of lives, the in-game menu, the
 * level picker, level codes and winning the boss level. Positions are in thousandths of a pixel.
 * Most checks wait, with time limits, for game state that the game thread changes.
 */
package selrarel.oddnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selrarel.oddnose.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import selrarel.GameEngine;
import selrarel.MapObject;

public class LevelJobsTest {

	@Test
	public void newGameStartsLevelOneWhenNothingElseIsUnlocked() throws Exception {
		menu();
		set(screen(), "bestLevel", new Integer(1));
		choose(1);
		waitLoaded(1);
		assertEquals(5, screen().lives);
		assertEquals(0, screen().score);
	}

	@Test
	public void playingLevelOneWalksJumpsAndCollects() throws Exception {
		startLevel(1);
		GameScreen s = screen();
		assertTrue("stands on the floor", s.attached);
		assertEquals(300 + 3 - 30, s.targetY / 1000);
		// Holding RIGHT walks the player into the first item, which is worth 50.
		canvas.keyPressed(RIGHT);
		waitUntil("score item collected", () -> s.score == 50, 3000);
		canvas.keyReleased(RIGHT);
		int y = s.targetY;
		press('2');
		Thread.sleep(200);
		// '2' jumps. 200 ms later the player is more than 10 pixels above where it stood, and it
		// then lands back at the same height.
		assertTrue("jumped", s.targetY < y - 10000);
		waitUntil("landed", () -> s.attached, 3000);
		assertEquals(y, s.targetY);
	}

	@Test
	public void theLastLifeLostEndsInNameEntryWithOverAHundredPoints() throws Exception {
		GameScreen s = loseLastLife(150);
		waitUntil("game over", () -> s.gameEnded, 3000);
		assertEquals(-1, s.lives);
		waitFor(HISCORE_ENTRY);
		// The game's score is handed to the canvas for name entry.
		assertEquals(150, canvas.score);
	}

	@Test
	public void theLastLifeLostReturnsToTheMenuWithAHundredPointsOrLess() throws Exception {
		GameScreen s = loseLastLife(100);
		waitFor(MENU);
		assertFalse("the save is cleared", s.canContinue());
	}

	@Test
	public void inGameMenuContinuesAndItsSettingsToggleVibration() throws Exception {
		startLevel(2);
		press(SOFT_RIGHT);
		// While the in-game menu is open, the left soft key shows this label and the player does
		// not move.
		assertEquals("BVFOP", screen().leftSoftKeyLabel());
		int x = screen().targetX;
		Thread.sleep(200);
		assertEquals("frozen while open", x, screen().targetX);
		press(FIRE);
		assertNull(screen().leftSoftKeyLabel());

		press(SOFT_RIGHT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// Puts the settings menu back on its first item, so one DOWN lands on the vibration
		// toggle.
		GameEngine.menu.setSelectedIndex(0);
		boolean vibration = GameEngine.vibrationEnabled;
		press(DOWN);
		press(FIRE);
		assertEquals(!vibration, GameEngine.vibrationEnabled);
		press(SOFT_RIGHT);
		assertEquals("back in the menu", "BVFOP", screen().leftSoftKeyLabel());
		press(SOFT_RIGHT);
		assertNull(screen().leftSoftKeyLabel());
	}

	@Test
	public void inGameMenuGoesToTheMainMenuOnlyAfterYes() throws Exception {
		startLevel(2);
		press(SOFT_RIGHT);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The fourth item asks for a yes or no first. SOFT_RIGHT answers no and goes back to the
		// menu, FIRE asks again, and SOFT_LEFT answers yes.
		assertEquals("DA", screen().leftSoftKeyLabel());
		press(SOFT_RIGHT);
		assertEquals("BVFOP", screen().leftSoftKeyLabel());
		press(FIRE);
		press(SOFT_LEFT);
		waitFor(MENU);
		assertTrue("the game can be continued", screen().canContinue());
	}

	@Test
	public void inGameMenuExitsTheGameAfterYes() throws Exception {
		startLevel(2);
		press(SOFT_RIGHT);
		// UP from the first item wraps to the last one, which exits the game.
		press(UP);
		press(FIRE);
		press(SOFT_LEFT);
		waitUntil("exit", () -> canvas.exiting, 3000);
	}

	@Test
	public void continueResumesTheSavedGame() throws Exception {
		startLevel(3);
		screen().score = 70;
		screen().lives = 2;
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		waitLoaded(3);
		// the save was written when level 3 loaded
		assertEquals(0, screen().score);
		assertEquals(5, screen().lives);
		press(SOFT_RIGHT);
		// Counting back from the first item, pressing UP twice passes the exit item and reaches
		// the main-menu item.
		press(UP);
		press(UP);
		press(FIRE);
		press(SOFT_LEFT);
		waitFor(MENU);
		choose(0);
		waitLoaded(3);
		assertEquals(5, screen().lives);
	}

	@Test
	public void levelPickerWrapsWithinTheUnlockedLevels() throws Exception {
		menu();
		set(screen(), "bestLevel", new Integer(5));
		choose(1);
		assertEquals(LEVEL_PICK, canvas.state);
		// The picker opens on the highest unlocked level, 5. LEFT gives 4 and RIGHT gives 5, the
		// next RIGHT wraps to 1, and one more gives 2.
		press(LEFT);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitLoaded(2);
		assertEquals(0, screen().score);
	}

	@Test
	public void levelCodeStartsLevelsOneToFortyNineOnly() throws Exception {
		// Codes 60 and 0 fall outside 1 to 49 and leave the menu open.
		enterCode(60);
		assertEquals(MENU, canvas.state);
		enterCode(0);
		assertEquals(MENU, canvas.state);
		startLevel(49);
		assertEquals(5, screen().lives);
	}

	@Test
	public void bossLevelIsWonFromTheRailsSign() throws Exception {
		startLevel(29);
		GameScreen s = screen();
		// Entry 51 of the engine's image table is filled once the level has loaded.
		assertNotNull("the hit shot's image loads with the level", ((Image[]) engineField("images"))[51]);
		MapObject rail = s.bossRail;
		assertTrue(rail.hidden);
		canvas.keyPressed(RIGHT);
		waitUntil("boss rises", () -> s.boss.posY < 560000, 6000);
		canvas.keyReleased(RIGHT);
		waitUntil("stopped left of the boss", () -> s.velocityX == 0, 1000);
		assertTrue(s.targetX < 340000);
		for (int hit = 5; hit > 0; hit--) {
			set(s, "bossPhase", new Integer(1));
			s.projectiles.addElement(new int[] {s.boss.posX + 40000, s.boss.posY + 50000, 100000, 0, -1, 0, 0});
			final int left = hit - 1;
			waitUntil("hit", () -> (Integer) get(s, "hitsRemaining") == left, 2000);
		}
		assertEquals("10, 20, 20, 35 and 35 for the hits", 120, s.score);
		canvas.keyPressed(RIGHT);
		waitUntil("at the floor's end", () -> s.targetX > 530000, 8000);
		assertFalse("rail shown", rail.hidden);
		// The rail shows once the end of the floor is reached, and a jump made while holding RIGHT
		// gets onto it.
		press('2');
		waitUntil("on the rail", () -> s.carried == rail, 2000);
		canvas.keyReleased(RIGHT);
		// steps left under the sign while the rail rises
		canvas.keyPressed(LEFT);
		waitUntil("under the sign", () -> s.targetX < 600000, 2000);
		canvas.keyReleased(LEFT);
		assertTrue(s.carried == rail);
		// Riding the rail up to the sign opens its dialog, with the player more than 300 pixels
		// up.
		waitUntil("sign read", () -> GameEngine.isDialogActive(), 30000);
		assertTrue(s.targetY < 300000);
		press(FIRE);
		waitFor(HISCORE_ENTRY);
		assertFalse("the save is cleared", s.canContinue());
	}
}
