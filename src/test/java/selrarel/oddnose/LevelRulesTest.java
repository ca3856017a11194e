/*
 * Checks the physics and object rules on level 1 by placing the player at known points with
 * Emulator.put and waiting for the game thread to react: one-way platforms, walls, the ball,
 * mounts, boosts, carrying platforms, hazards, and the exit with its save record. Two more checks
 * load each level, and drop the boss level's balls, directly.
 */
package selrarel.oddnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static selrarel.oddnose.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import selrarel.GameEngine;
import selrarel.MapObject;
import selrarel.SpriteMap;

/**
 * The rules a level rests on, on level 1 as /data lays it out.
 */
public class LevelRulesTest {

	private static GameScreen level1() throws Exception {
		startLevel(1);
		return screen();
	}

	/**
	 * Reads one of the screen's private ints, such as a timer or the ball state.
	 */
	private static int state(GameScreen s, String name) throws Exception {
		return ((Integer) get(s, name)).intValue();
	}

	@Test
	public void platformsAreLandedOnFromAboveOnly() throws Exception {
		GameScreen s = level1();
		put(20, 200);
		waitUntil("landed", () -> s.attached, 2000);
		// Dropped from 200, the player lands at 273 pixels. Placed at 290, below that surface, it
		// falls straight through.
		assertEquals(273000, s.targetY);
		put(20, 290);
		Thread.sleep(300);
		assertFalse(s.attached);
		assertTrue("falls through", s.targetY > 290000);
	}

	@Test
	public void wallsPushThePlayerBack() throws Exception {
		GameScreen s = level1();
		put(230, 240);
		canvas.keyPressed(RIGHT);
		Thread.sleep(1500);
		canvas.keyReleased(RIGHT);
		// The wall is at x 280, and the player's origin stops 31 pixels to its left.
		assertEquals("hitbox's right edge on the wall", 280000 - 31000, s.targetX);
		assertTrue(s.attached);
	}

	@Test
	public void ballIsPickedUpAndThrownAtAKillableEnemy() throws Exception {
		GameScreen s = level1();
		put(365, 250);
		// Landing near x 365 picks up the ball, and ballState 2 means it is being held.
		waitUntil("holding the ball", () -> state(s, "ballState") == 2, 2000);
		MapObject enemy = object(9, 480);
		press(RIGHT);
		// Standing 107 pixels left of the type-9 enemy, '5' throws the ball: the state drops to 0
		// at once, and the hit scores 10.
		put(enemy.posX / 1000 - 107, 250);
		waitUntil("landed", () -> s.attached, 2000);
		int score = s.score;
		press('5');
		assertEquals(0, state(s, "ballState"));
		waitUntil("enemy killed", () -> enemy.hidden, 2000);
		waitUntil("10 scored for the hit", () -> s.score == score + 10, 2000);
	}

	@Test
	public void mountRunsThroughAKillableEnemyUntilAnEndZone() throws Exception {
		GameScreen s = level1();
		MapObject enemy = object(9, 835);
		put(730, 250);
		waitUntil("mounted", () -> state(s, "mountTimer") > 0, 2000);
		waitUntil("enemy killed", () -> enemy.hidden, 3000);
		waitUntil("end zone", () -> state(s, "mountTimer") == 0, 3000);
		// Running through the enemy while mounted costs no life.
		assertEquals(5, s.lives);
		assertTrue(s.targetX > 900000 - 31000);
	}

	@Test
	public void boostFliesUntilAnEndZone() throws Exception {
		GameScreen s = level1();
		put(990, 250);
		// A boostTimer above 300 means the player is boosting, and reaching an end zone brings it
		// to 300 or below.
		waitUntil("boosting", () -> state(s, "boostTimer") > 300, 2000);
		canvas.keyPressed(RIGHT);
		waitUntil("end zone", () -> state(s, "boostTimer") <= 300, 4000);
		canvas.keyReleased(RIGHT);
	}

	@Test
	public void platformsCarryThePlayer() throws Exception {
		GameScreen s = level1();
		put(1085, 250);
		waitUntil("on the swinging platform", () -> s.carried != null, 2000);
		int y = s.targetY;
		Thread.sleep(1000);
		assertTrue("rises once landed on", s.targetY < y - 10000);
		MapObject mover = object(3, 590);
		// Placed 10 pixels right of the type-3 platform's origin, the player is carried along by
		// it.
		put(mover.posX / 1000 + 10, 250);
		waitUntil("on the moving platform", () -> s.carried == mover, 2000);
		int x = s.targetX;
		Thread.sleep(500);
		assertTrue("moves without a key", s.targetX != x);
	}

	@Test
	public void aHazardCostsALifeAndTheLevelReloadsWithItsStartScore() throws Exception {
		GameScreen s = level1();
		s.score = 40;
		put(935, 250);
		waitUntil("dead", () -> (Boolean) get(s, "dead"), 2000);
		assertEquals(4, s.lives);
		// Dying resets the score to the level's starting score, which is 0 here, and the reload
		// puts the player back at x 20.
		assertEquals(0, s.score);
		waitUntil("reloaded", () -> !(Boolean) get(s, "dead") && s.targetX == 20000, 5000);
	}

	@Test
	public void theExitLoadsTheNextLevelAndTheGameIsSaved() throws Exception {
		GameScreen s = level1();
		s.score = 60;
		put(1290, 150);
		waitLoaded(2);
		RecordStore store = RecordStore.openRecordStore("oddnose", false);
		// Record 1 holds four ints: score, lives, level, and a fourth that is at least 2.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(60, in.readInt());
		assertEquals(5, in.readInt());
		assertEquals(2, in.readInt());
		assertTrue(in.readInt() >= 2);

		// A relaunch keeps the record store, and SOFT_RIGHT at the music prompt carries on without
		// music.
		launch();
		press(SOFT_RIGHT);
		assertTrue("read back", screen().canContinue());
		assertEquals(2, screen().getUnlockedLevels());
		choose(0);
		waitLoaded(2);
		assertEquals(60, screen().score);
	}

	@Test
	public void onlyLevelsWhoseNextLevelIsInTheTableHaveAnExit() throws Exception {
		menu();
		int levels = ((int[]) engineField("levelOffsets")).length;
		for (int i = 1; i < levels; i++) {
			SpriteMap map = GameEngine.loadLevel(i);
			// Walks every object of each level, starting from the one nearest (0, 0). Sprite id 20
			// may only appear when level i + 1 is in the table.
			for (MapObject o = map.getFirstNear(0, 0); o != null; o = map.next()) {
				assertTrue("an exit on level " + i, i + 1 < levels || o.sprite == null || o.sprite.id != 20);
			}
		}
	}

	@Test
	public void theBossDropsBallsAtTwoPointsOntoTheFloor() throws Exception {
		startLevel(29);
		GameScreen s = screen();
		Method drop = GameScreen.class.getDeclaredMethod("dropBall");
		drop.setAccessible(true);
		drop.invoke(s);
		drop.invoke(s);
		// The two drops start at x 300 and x 560 pixels.
		assertEquals(300000, ((int[]) s.projectiles.elementAt(0))[0]);
		assertEquals(560000, ((int[]) s.projectiles.elementAt(1))[0]);
		// Entry 4 of a projectile becomes non-negative once its ball rests, and the first ball
		// then lies at y 479 pixels.
		waitUntil("balls rest on the floor", () -> ((int[]) s.projectiles.elementAt(0))[4] >= 0
				&& ((int[]) s.projectiles.elementAt(1))[4] >= 0, 6000);
		assertEquals(480000 - 4000 + 3000, ((int[]) s.projectiles.elementAt(0))[1]);
	}
}
