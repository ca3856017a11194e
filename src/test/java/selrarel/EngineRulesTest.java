/*
 * Tests the engine's shared parts on the objects a real start leaves behind: the game is brought
 * to its main menu once, and its font and sprites are then used directly. Each test calls one
 * engine routine and checks its result: font metrics, menu moves and sizes, grid drawing, key
 * mapping, animation timing and how long dialogs last. Drawing goes to an offscreen 176 by 220
 * image.
 */
package selrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import selrarel.oddnose.Emulator;

/**
 * Rules of the font, menus, drawing, keys, animation and dialogs, on the objects the running game
 * built.
 */
public class EngineRulesTest {

	private static BitmapFont font;
	private static Graphics g;

	@BeforeClass
	public static void startGame() throws Exception {
		Emulator.menu();
		font = GameEngine.font;
		g = Image.createImage(176, 220).getGraphics();
	}

	@Test
	public void fontWidthsComeFromTheSmallGlyphTable() {
		assertEquals(11, font.lineHeight);
		assertEquals(6, font.charAdvance('A'));
		assertEquals(3, font.charAdvance('I'));
		assertEquals(3, font.charAdvance(' '));
		assertEquals(0, font.charAdvance('\n'));
		assertEquals(0, font.charAdvance('#'));
		// A string's width is the sum of its advances less one, so 6 + 3 + 6 - 1 = 14, and the
		// empty string comes out as -1.
		assertEquals(6 + 3 + 6 - 1, font.stringWidth("A A"));
		assertEquals(-1, font.stringWidth(""));
	}

	@Test
	public void menuSelectionWrapsAndSkipsItemsThatAreNotSelectable() {
		OptionMenu menu = new OptionMenu(new String[] {"A", "B", "C", "D"}, null, null, Graphics.HCENTER);
		// With items 1 and 2 set to states 0 and 2, DOWN (6) from item 0 skips both and returns
		// -1, and FIRE (8) then reports 3.
		menu.setItemState(1, (byte) 0);
		menu.setItemState(2, (byte) 2);
		assertEquals(-1, menu.moveSelection(6));
		assertEquals(3, menu.moveSelection(8));
		// DOWN from the last item wraps to 0, and the left soft key also reports the selection
		// there. UP (1) wraps back to 3, and RIGHT (5) leaves the selection where it is.
		menu.moveSelection(6);
		assertEquals(0, menu.moveSelection(GameEngine.KEY_LEFT_SOFT));
		menu.moveSelection(1);
		assertEquals(3, menu.moveSelection(8));
		assertEquals(-1, menu.moveSelection(5));
		assertEquals(3, menu.moveSelection(8));
	}

	@Test
	public void menuSizeCountsShownItemsAndBothDecorations() {
		Sprite arrow = GameEngine.getSprite(1);
		OptionMenu menu = new OptionMenu(new String[] {"AB", "A", "I"}, arrow, arrow, Graphics.HCENTER);
		// Each shown item adds one line height of 11. The arrows add no height, only width on both
		// sides of the widest item.
		assertEquals(3 * 11 + 2 * 0, menu.getTotalHeight(font));
		menu.setItemState(2, (byte) 0);
		assertEquals(2 * 11, menu.getTotalHeight(font));
		assertEquals(font.stringWidth("AB") + 2 * (GameEngine.padding + arrow.width), menu.getTotalWidth(font));
		menu.setItemState(0, (byte) 0);
		menu.setItemState(1, (byte) 0);
		assertEquals(0, menu.getTotalHeight(font));
	}

	@Test
	public void gridRowsAreOneSpriteHeightApart() {
		Sprite cell = GameEngine.getSprite(58);
		Image image = Image.createImage(176, 220);
		cell.drawGrid(image.getGraphics(), 0, 0, 1, 2);
		int[] top = new int[1];
		int[] bottom = new int[1];
		image.getRGB(top, 0, 1, 1, 1, 1, 1);
		// Reads a pixel in the first row of cells and one on the last pixel row of the second.
		// They match only if the rows are one sprite height apart.
		image.getRGB(bottom, 0, 1, 1, 2 * cell.height - 1, 1, 1);
		assertEquals(top[0], bottom[0]);
	}

	@Test
	public void aMapThatIsNotPartitionedIsDrawnPastItsEmptyLastLayer() throws Exception {
		// Passes as long as drawing the whole level 29 map throws nothing.
		GameEngine.loadLevel(29).draw(g, 0, 0, 0, 0);
	}

	@Test
	public void mapKeyTurnsTheEmulatorsKeysIntoActions() {
		Canvas c = Emulator.canvas;
		assertEquals(GameEngine.KEY_LEFT_SOFT, GameEngine.mapKey(-6, c));
		assertEquals(GameEngine.KEY_RIGHT_SOFT, GameEngine.mapKey(-7, c));
		assertEquals(Canvas.FIRE, GameEngine.mapKey(-5, c));
		assertEquals(Canvas.UP, GameEngine.mapKey(-1, c));
		assertEquals(Canvas.DOWN, GameEngine.mapKey(-2, c));
		assertEquals(Canvas.LEFT, GameEngine.mapKey('4', c));
		assertEquals(Canvas.RIGHT, GameEngine.mapKey('6', c));
		assertEquals(Canvas.UP, GameEngine.mapKey('2', c));
		assertEquals(Canvas.DOWN, GameEngine.mapKey('8', c));
		assertEquals(Canvas.FIRE, GameEngine.mapKey('5', c));
		assertEquals('1', GameEngine.mapKey('1', c));
		assertEquals('3', GameEngine.mapKey('3', c));
		assertEquals(0, GameEngine.mapKey('*', c));
	}

	@Test
	public void animationShowsEachFrameForItsDurationThenEnds() {
		Sprite s = GameEngine.getSprite(38);
		GameEngine.setFrames(new Sprite[] {s, s}, new int[] {100, 50}, new int[] {0, 0});
		// Each call passes the time since the last one. Running totals of 0, 100, 101 and 151 ms
		// still animate, and 152 ends the run, so a frame lasts until its time goes past its
		// duration.
		assertFalse(GameEngine.drawAnimation(g, 0, 88, 110, null));
		assertFalse(GameEngine.drawAnimation(g, 100, 88, 110, null));
		assertFalse("second frame starts past the first's duration", GameEngine.drawAnimation(g, 1, 88, 110, null));
		assertFalse(GameEngine.drawAnimation(g, 50, 88, 110, null));
		assertTrue(GameEngine.drawAnimation(g, 1, 88, 110, null));
		// Once the run has ended no frames are left, and any further call reports that it is done
		// at once.
		assertTrue("nothing set", GameEngine.drawAnimation(g, 1, 88, 110, null));
	}

	@Test
	public void timedDialogsCloseThemselvesAndUntimedOnesStay() {
		Sprite box = GameEngine.getSprite(10);
		GameEngine.showDialog("A", null, 10, 10, 150, 100, false, 100, null, box);
		// A 100 ms dialog lasts through ticks that add up to exactly 100, then closes on the next
		// tick and goes inactive.
		assertTrue(GameEngine.tickDialog(g, 60));
		assertTrue(GameEngine.tickDialog(g, 40));
		assertFalse(GameEngine.tickDialog(g, 1));
		assertFalse(GameEngine.isDialogActive());

		// A timeout of -1 never runs out, so only hideDialog closes this dialog.
		GameEngine.showDialog("A", null, 10, 10, 150, 100, false, -1, null, box);
		assertTrue(GameEngine.tickDialog(g, 100000));
		GameEngine.hideDialog();
		assertFalse(GameEngine.tickDialog(g, 1));
	}
}
