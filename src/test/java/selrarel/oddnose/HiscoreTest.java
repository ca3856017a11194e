/*
 * Drives the hiscore features end to end against a local HTTP server that runs as a separate Java
 * process; the game reads the server's address from its JAD when it starts. Some tests go through
 * the real network path from the menus. Others feed made-up response bodies straight to the
 * private readResponse, or point the private hiscoreUrl at a socket that never answers or at a
 * closed port. Tests that change hiscoreUrl put the real one back in a finally block, so later
 * tests still reach the server.
 */
package selrarel.oddnose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static selrarel.oddnose.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import selrarel.GameEngine;

/**
 * Hiscores against the stand-in in stubs/, started on a free port that the JAD names.
 */
public class HiscoreTest {

	private static Process server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 picks a free port. It is closed at once so the server can take it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The java launcher runs a single source file directly, with the port passed as its
		// argument.
		server = new ProcessBuilder(java, "stubs/HiscoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// It prints a line once it listens
		InputStream out = server.getInputStream();
		// Reads output up to the first newline, or to the end if the process dies, so the launch
		// waits until the server accepts connections.
		for (int c = 0; c != '\n' && c != -1; c = out.read()) {
		}
		url = "http://localhost:" + port + "/hiscore?game=oddnose";
		// The attribute is set before launching, so the new MIDlet finds Hiscore-URL in its JAD.
		attributes = new String[] {"Hiscore-URL: " + url};
		launch();
		menu();
	}

	@AfterClass
	public static void stopServer() {
		// Clears the attribute so later launches in this JVM get no hiscore address.
		attributes = new String[0];
		server.destroy();
	}

	private static int cursor() throws Exception {
		return ((Integer) get(canvas, "keyboardCursor")).intValue();
	}

	private static void nameEntry(String name) throws Exception {
		menu();
		Method show = OddNoseCanvas.class.getDeclaredMethod("showHiscoreEntry", int.class, int.class);
		show.setAccessible(true);
		// Opens name entry directly through the private method, without playing a game first.
		show.invoke(canvas, 150, 1);
		canvas.enteredName = name;
		set(canvas, "keyboardCursor", new Integer(0));
	}

	/**
	 * Only the status byte, the user id and the rank change from test to test; the rest of the
	 * body is the same fixed tail every time.
	 */
	private static byte[] response(int status, int user, int rank) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(status);
		out.writeInt(user);
		out.writeInt(rank);
		out.writeByte(1);
		out.writeByte(0);
		out.writeUTF("1");
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(1);
		out.writeUTF("ZED");
		out.writeInt(200);
		return bytes.toByteArray();
	}

	private static void read(byte[] response) throws Exception {
		Method read = OddNoseCanvas.class.getDeclaredMethod("readResponse", DataInputStream.class);
		read.setAccessible(true);
		read.invoke(canvas, new DataInputStream(new ByteArrayInputStream(response)));
	}

	@Test
	public void hiscoresAreFetchedAndShown() throws Exception {
		// Sends a score straight to the server, so level "2"'s table shows ZED with 300 at the top
		// once the game fetches it.
		new URL(url + "&name=ZED&score=300&level=2").openStream().close();
		choose(3);
		waitFor(LEVEL_MENU);
		int table = java.util.Arrays.asList(canvas.levelNames).indexOf("2");
		for (int i = 0; i < table; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals(VIEW_HISCORES, canvas.state);
		assertEquals("ZED", canvas.scoreNames[canvas.selectedLevel][0]);
		assertEquals("300", canvas.scoreValues[canvas.selectedLevel][0]);
		press(SOFT_RIGHT);
		assertEquals(LEVEL_MENU, canvas.state);
		press(SOFT_RIGHT);
		assertEquals(MENU, canvas.state);
	}

	@Test
	public void aNameIsEnteredSubmittedAndShownRanked() throws Exception {
		loseLastLife(150);
		waitFor(HISCORE_ENTRY);
		canvas.bestScore = 0;
		canvas.enteredName = "";
		set(canvas, "keyboardCursor", new Integer(0));
		// FIRE at cursor 0 types A, and RIGHT then FIRE types B. UP then reaches button 27, RIGHT
		// moves to 28, and FIRE there submits the name.
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("AB", canvas.enteredName);
		press(UP);
		press(RIGHT);
		press(FIRE);
		waitFor(VIEW_HISCORES);
		// The new entry lands at row levelLimits[selectedLevel], and the rank kept is that row
		// plus one.
		int row = canvas.levelLimits[canvas.selectedLevel];
		assertEquals("AB", canvas.scoreNames[canvas.selectedLevel][row]);
		assertEquals("150", canvas.scoreValues[canvas.selectedLevel][row]);
		assertEquals(row + 1, canvas.bestRank);
		assertEquals(150, canvas.bestScore);
		assertEquals("AB", canvas.playerName);
		assertTrue(canvas.userId > 0);
	}

	@Test
	public void recordsAreKeptAcrossARestart() throws Exception {
		choose(4);
		canvas.userId = 7;
		canvas.bestRank = 3;
		canvas.bestScore = 420;
		canvas.playerName = "ODD NOSE";
		boolean vibration = GameEngine.vibrationEnabled;
		// Vibration is flipped only in memory after this screen closes. If the old value comes
		// back after the relaunch, it came from the records.
		press(SOFT_RIGHT);
		GameEngine.vibrationEnabled = !vibration;
		// A second launch keeps the record store; only the first launch in a JVM wipes it.
		launch();
		assertEquals(7, canvas.userId);
		assertEquals(3, canvas.bestRank);
		assertEquals(420, canvas.bestScore);
		assertEquals("ODD NOSE", canvas.playerName);
		assertEquals(vibration, GameEngine.vibrationEnabled);
		menu();
	}

	@Test
	public void aResponseWithAnErrorStatusChangesNothing() throws Exception {
		menu();
		canvas.userId = 5;
		// Status 1 is an error, so user id 9 is ignored and the menu stays open.
		read(response(1, 9, 1));
		assertEquals(5, canvas.userId);
		assertEquals(MENU, canvas.state);
	}

	@Test
	public void theRankIsKeptOnlyWhenItBeatsTheBestScoreAndMinusTwoClearsIt() throws Exception {
		menu();
		canvas.bestScore = 200;
		canvas.bestRank = 4;
		canvas.score = 150;
		// 150 does not beat the best score of 200, so the user id is taken but rank 4 stays. A
		// successful read also opens the level menu.
		read(response(0, 9, 2));
		assertEquals(9, canvas.userId);
		assertEquals(4, canvas.bestRank);
		assertEquals(LEVEL_MENU, canvas.state);
		canvas.score = 250;
		read(response(0, 9, 2));
		assertEquals(2, canvas.bestRank);
		assertEquals(250, canvas.bestScore);
		// Rank -2 resets the kept rank to -1 and leaves the best score as it is.
		read(response(0, 9, -2));
		assertEquals(-1, canvas.bestRank);
		assertEquals(250, canvas.bestScore);
	}

	@Test
	public void theKeyboardWrapsAtItsEdgesAndButtons() throws Exception {
		nameEntry("");
		// Each row is {start, key, expected cursor}. Rows of ten wrap left and right, the third
		// row runs from 20 to 26, and 27 and 28 sit below it and swap on LEFT and RIGHT.
		int[][] moves = {
			{0, LEFT, 9}, {9, RIGHT, 0}, {20, LEFT, 26}, {26, RIGHT, 20}, {3, UP, 27}, {9, UP, 28},
			{27, UP, 18}, {28, UP, 19}, {25, DOWN, 27}, {19, DOWN, 28}, {27, DOWN, 8}, {28, DOWN, 9},
			{27, LEFT, 28}, {28, RIGHT, 27}};
		for (int i = 0; i < moves.length; i++) {
			set(canvas, "keyboardCursor", new Integer(moves[i][0]));
			press(moves[i][1]);
			assertArrayEquals(moves[i], new int[] {moves[i][0], moves[i][1], cursor()});
		}
	}

	@Test
	public void namesTakeTenLettersAndAnEmptyNameIsNotSent() throws Exception {
		nameEntry("");
		// Twelve presses on A stop at ten letters. Eleven presses on 27 then clear all ten
		// letters, and the last press acts on an empty name.
		for (int i = 0; i < 12; i++) {
			press(FIRE);
		}
		assertEquals("AAAAAAAAAA", canvas.enteredName);
		set(canvas, "keyboardCursor", new Integer(27));
		for (int i = 0; i < 11; i++) {
			press(FIRE);
		}
		assertEquals("", canvas.enteredName);
		press(RIGHT);
		press(FIRE);
		// Submitting the empty name starts no connection, and the entry screen stays open.
		assertFalse((Boolean) get(canvas, "connecting"));
		assertEquals(HISCORE_ENTRY, canvas.state);
		press(SOFT_RIGHT);
		assertEquals(MENU, canvas.state);
	}

	@Test
	public void cancellingWhileConnectingDropsTheResponse() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		// The timeout limits how long accept waits, so a game that never connects fails the test
		// instead of hanging it.
		silent.setSoTimeout(5000);
		set(canvas, "hiscoreUrl", "http://localhost:" + silent.getLocalPort() + "/hiscore?game=oddnose");
		try {
			choose(3);
			Socket request = silent.accept();
			// The request is accepted but not answered, so the game stays connecting until the
			// soft key cancels it.
			waitUntil("connecting", () -> (Boolean) get(canvas, "connecting"), 2000);
			press(SOFT_RIGHT);
			assertFalse((Boolean) get(canvas, "connecting"));
			byte[] body = response(0, 9, -1);
			OutputStream out = request.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
			out.write(body);
			request.close();
			// Gives the game time to read the late 200 response. The response must be dropped,
			// leaving the menu open and no dialog showing.
			Thread.sleep(500);
			assertEquals(MENU, canvas.state);
			assertFalse(GameEngine.isDialogActive());
		} finally {
			silent.close();
			set(canvas, "hiscoreUrl", url);
		}
	}

	@Test
	public void withNothingListeningTheGameSaysThereIsNoConnection() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		set(canvas, "hiscoreUrl", "http://localhost:" + closed.getLocalPort() + "/hiscore?game=oddnose");
		closed.close();
		try {
			choose(3);
			waitUntil("no-connection dialog", () -> GameEngine.isDialogActive(), 5000);
			assertFalse((Boolean) get(canvas, "connecting"));
			press(FIRE);
			assertFalse(GameEngine.isDialogActive());
			assertEquals(MENU, canvas.state);
		} finally {
			set(canvas, "hiscoreUrl", url);
		}
	}
}
