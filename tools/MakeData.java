import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

/**
 * Build step, run by the pom as a single-file program.
 *
 * "data DIR" writes into DIR the game's /data in the layout GameEngine reads, a flat-colour
 * placeholder /N.png for every image in it and a silent /N.mid for tracks 0-5. The art and music
 * are placeholders: each image is one sprite's frames side by side in one colour.
 *
 * "jad JAR [NAME: VALUE ...]" writes the .jad beside the MIDlet jar from the jar's manifest,
 * with the jar's URL and size and any further attributes given.
 */
public class MakeData {

	/**
	 * One sprite per image, so sprite id i is image /i.png. Per sprite: width, height, frameCount,
	 * flippable, frameDelay. Ids 0-51 are the ones the code loads; 52 and up are level pieces.
	 */
	static final int[][] SPRITES = {
		{150, 40, 1, 0, 0},	// 0 title header
		{8, 9, 1, 0, 0},	// 1 menu arrow, right of the item
		{8, 9, 1, 0, 0},	// 2 menu arrow, left of the item
		{32, 30, 10, 1, 0},	// 3 body: walk 0-7, standing 8, airborne 9
		{20, 20, 6, 1, 0},	// 4 head
		{16, 16, 4, 0, 0},	// 5 blast
		{48, 35, 1, 1, 0},	// 6 boost wheel, frame 0
		{67, 51, 1, 1, 0},	// 7 boost wheel, frame 1
		{64, 61, 2, 0, 0},	// 8 boost wheel, frame 2
		{16, 16, 7, 1, 0},	// 9 mount shield
		{8, 8, 4, 0, 0},	// 10 dialog box corners
		{24, 12, 4, 0, 0},	// 11 dialog buttons
		{313, 40, 1, 0, 0},	// 12 background piece
		{313, 26, 1, 0, 0},	// 13 background piece
		{313, 19, 1, 0, 0},	// 14 background piece
		{8, 8, 1, 0, 0},	// 15 ball
		{16, 16, 10, 0, 0},	// 16 fade tiles
		{12, 10, 3, 1, 0},	// 17 flame
		{16, 8, 1, 0, 0},	// 18 score pop-up
		{313, 60, 1, 0, 0},	// 19 background sky
		{24, 40, 1, 0, 0},	// 20 exit
		{12, 12, 1, 0, 0},	// 21 lives icon
		{7, 10, 1, 0, 0},	// 22-31 digits 0-9
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{7, 10, 1, 0, 0},
		{40, 10, 1, 0, 0},	// 32 level label
		{5, 5, 1, 0, 0},	// 33 separator
		{60, 40, 1, 0, 0},	// 34 counter
		{150, 30, 1, 0, 0},	// 35 panel
		{150, 20, 1, 0, 0},	// 36 footer
		{324, 22, 1, 0, 0},	// 37 font strip, two rows of 11 px
		{120, 90, 1, 0, 0},	// 38 splash picture
		{14, 15, 1, 0, 0},	// 39 key selector
		{20, 12, 1, 0, 0},	// 40 OK
		{20, 12, 1, 0, 0},	// 41 backspace
		{2, 11, 1, 0, 0},	// 42 caret
		{12, 6, 1, 0, 0},	// 43 space key
		{8, 8, 1, 0, 0},	// 44 box fill tile
		{8, 8, 4, 0, 0},	// 45 box corners
		{16, 8, 1, 0, 0},	// 46 score pop-up
		{16, 8, 1, 0, 0},	// 47 score pop-up
		{120, 30, 1, 0, 0},	// 48 game-over title
		{80, 100, 1, 1, 0},	// 49 boss
		{16, 8, 1, 1, 0},	// 50 boss shot
		{16, 8, 1, 1, 0},	// 51 boss shot, falling
		{16, 8, 4, 0, 0},	// 52 platform strip: single, left end, middle, right end
		{16, 16, 10, 0, 0},	// 53 wall blocks
		{10, 10, 1, 0, 0},	// 54 score item
		{14, 14, 1, 0, 0},	// 55 mount pick-up
		{14, 14, 1, 0, 0},	// 56 boost pick-up
		{20, 20, 1, 1, 0},	// 57 enemy
		{10, 10, 1, 0, 0},	// 58 hazard cell
		{12, 12, 1, 0, 0},	// 59 sign
	};

	/**
	 * Rows of MapObject.animationData: per field the operator (0 unsigned, 1 signed, 2 string)
	 * and the bit width.
	 */
	static final int[][][] ROWS = {
		{{0, 2}, {0, 8}},		// 0 pick-up: kind, value
		{{0, 1}},			// 1 enemy: killable
		{{0, 6}, {0, 4}},		// 2 platform: tiles across, tiles down
		{{1, 11}, {1, 11}, {0, 8}},	// 3 mover: dx, dy (px), speed (px/s)
		{{1, 11}, {1, 8}},		// 4 patrol: range (px), speed (px/s)
		{{0, 5}, {0, 5}},		// 5 grid: across, down
		{{2, 0}},			// 6 sign: text
		{{0, 2}, {0, 10}, {0, 10}},	// 7 zone: kind, width, height
		{{0, 1}},			// 8 swing: 1 swings, 0 moves linearly
	};

	/**
	 * Types, the objects' names: the rows each allows, then its sprite id (NONE for none).
	 */
	static final int NONE = 127;
	static final int[][] TYPES = {
		{53, 2},		// 0 solid wall
		{58, 1, 5},		// 1 unkillable hazard, drawn as a grid
		{52, 2},		// 2 one-way platform
		{52, 2, 3},		// 3 moving platform
		{52, 2, 3, 8},		// 4 swinging platform, the boss level's rail
		{54, 0},		// 5 score item
		{15, 0},		// 6 ball pick-up
		{55, 0},		// 7 mount pick-up
		{56, 0},		// 8 boost pick-up
		{57, 1, 4},		// 9 walking enemy
		{59, 6},		// 10 sign
		{NONE, 7},		// 11 zone
		{20},			// 12 exit
		{19},			// 13 sky
		{12},			// 14 background pieces
		{13},			// 15
		{14},			// 16
	};

	/**
	 * Maps: width, height, splitLayer, then per layer {parallaxX, parallaxY} followed by its
	 * objects {type, x, y, fields of each allowed row in row order}. Strings are looked up in
	 * TEXTS by index.
	 */
	static final Object[][] MAPS = {
		// 0 background of the menus and the levels; its last layer holds an object
		{new int[] {313, 300, 2},
			new int[] {100, 0}, new int[][] {{13, 0, 100}},
			new int[] {100, 0}, new int[][] {{16, 0, 200}, {15, 0, 215}, {14, 0, 240}}},
		// 1 level 1: one of each object kind, left to right
		{new int[] {1360, 400, 1},
			new int[] {0, 0}, new int[][] {
				{2, 0, 300, 10, 1},		// floor under the start
				{5, 100, 270, 0, 50},
				{2, 200, 300, 20, 1},		// after a gap
				{0, 280, 236, 2, 4},		// wall
				{5, 340, 270, 0, 50},
				{6, 380, 285, 1, 0},		// ball
				{11, 400, 240, 0, 10, 63},
				{9, 460, 280, 1, 40, 20},	// walking enemy
				{3, 540, 300, 4, 1, 100, 0, 30},	// moving platform
				{2, 720, 300, 22, 1},
				{7, 740, 285, 2, 0},		// mount
				{9, 820, 280, 1, 30, 15},
				{11, 900, 240, 0, 10, 63},
				{1, 940, 290, 0, 3, 1},		// hazard
				{8, 1000, 270, 3, 0},		// boost
				{11, 1050, 150, 0, 10, 150},
				{4, 1075, 300, 4, 1, 0, 80, 20, 1},	// swinging platform, rises when landed on
				{2, 1170, 220, 11, 1},
				{10, 1200, 190, 0},		// sign
				{5, 1250, 190, 0, 50},
				{12, 1320, 180}}},		// exit
		// 2 levels 2-28 and 30-48
		{new int[] {480, 400, 1},
			new int[] {0, 0}, new int[][] {
				{2, 0, 300, 30, 1},
				{5, 150, 270, 0, 50},
				{9, 250, 280, 1, 40, 20},
				{12, 440, 260}}},
		// 3 level 29, the boss: the boss is drawn with layer 3 at x 369, rising from y 570 to 377,
		// and drops balls at x 300 and 560 from y 200 onto the floor. The rail is object 0 of
		// layer 1 and carries the player up to the sign, slowly enough to be boarded with one
		// jump by a player walking right from the left of the boss after the last hit.
		{new int[] {660, 700, 4},
			new int[] {0, 0}, new int[][] {{2, 0, 480, 36, 1}},
			new int[] {0, 0}, new int[][] {{4, 580, 480, 4, 1, 0, 200, 10, 1}},
			new int[] {0, 0}, new int[][] {{10, 600, 250, 1}},
			new int[] {0, 0}, new int[][] {}},
		// 4 level 49, the last in the table: map 2 without an exit, as no level follows it
		{new int[] {480, 400, 1},
			new int[] {0, 0}, new int[][] {
				{2, 0, 300, 30, 1},
				{5, 150, 270, 0, 50},
				{9, 250, 280, 1, 40, 20}}},
	};

	// Sign texts, from the game's own strings
	static final String[] TEXTS = {"HAGMUTE 5", "CBEDEHUR"};

	/**
	 * Map of each level: level 0 is the background, 1-28 and 30-49 are played, 29 is the boss and
	 * 49, the last, has no exit.
	 */
	static final int[] LEVELS = {
		0,
		1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3,
		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4,
	};

	static final int TRACKS = 6;

	public static void main(String[] args) throws IOException {
		if (args[0].equals("jad")) {
			writeJad(new File(args[1]), args);
			return;
		}
		File dir = new File(args[1]);
		dir.mkdirs();
		write(new File(dir, "data"), data());
		for (int i = 0; i < SPRITES.length; i++) {
			writeImage(new File(dir, i + ".png"), i);
		}
		for (int i = 0; i < TRACKS; i++) {
			write(new File(dir, i + ".mid"), silentMidi());
		}
	}

	static byte[] data() throws IOException {
		Bits levels = new Bits();
		int[] mapStarts = new int[MAPS.length];
		for (int i = 0; i < MAPS.length; i++) {
			mapStarts[i] = levels.position();
			writeMap(levels, MAPS[i]);
			levels.align();
		}

		Bits head = new Bits();
		head.write(SPRITES.length, 6);
		for (int i = 0; i < SPRITES.length; i++) {
			int[] s = SPRITES[i];
			head.write(1, 4);
			head.write(0, 10);
			head.write(0, 10);
			head.write(s[0], 10);
			head.write(s[1], 10);
			head.write(s[2], 4);
			head.write(s[3], 1);
			head.write(s[4], 9);
		}
		head.write(ROWS.length, 4);
		for (int i = 0; i < ROWS.length; i++) {
			head.write(ROWS[i].length, 3);
			for (int j = 0; j < ROWS[i].length; j++) {
				head.write(ROWS[i][j][0], 2);
				head.write(ROWS[i][j][1], 5);
			}
		}
		head.write(TYPES.length, 7);
		for (int i = 0; i < TYPES.length; i++) {
			for (int row = 0; row < ROWS.length; row++) {
				head.write(allows(TYPES[i], row) ? 1 : 0, 1);
			}
			head.write(TYPES[i][0], 7);
		}
		head.write(LEVELS.length, 6);
		// The levels follow the table at the next byte
		int start = (head.position() + LEVELS.length * 18 + 7) / 8 * 8;
		for (int i = 0; i < LEVELS.length; i++) {
			head.write(start + mapStarts[LEVELS[i]], 18);
		}
		head.align();
		head.out.write(levels.out.toByteArray());
		return head.out.toByteArray();
	}

	static boolean allows(int[] type, int row) {
		for (int i = 1; i < type.length; i++) {
			if (type[i] == row) {
				return true;
			}
		}
		return false;
	}

	static void writeMap(Bits b, Object[] map) throws IOException {
		int[] size = (int[]) map[0];
		int layers = (map.length - 1) / 2;
		b.write(layers, 5);
		b.write(size[2], 5);
		b.write(size[0], 16);
		b.write(size[1], 16);
		for (int layer = 0; layer < layers; layer++) {
			int[] parallax = (int[]) map[1 + layer * 2];
			int[][] objects = (int[][]) map[2 + layer * 2];
			b.signed(parallax[0], 8);
			b.signed(parallax[1], 8);
			b.write(objects.length, 8);
			for (int i = 0; i < objects.length; i++) {
				int[] o = objects[i];
				b.write(o[0], 6);
				b.signed(o[1], 14);
				b.signed(o[2], 14);
				int field = 3;
				for (int row = 0; row < ROWS.length; row++) {
					if (!allows(TYPES[o[0]], row)) {
						continue;
					}
					for (int j = 0; j < ROWS[row].length; j++) {
						int op = ROWS[row][j][0];
						int width = ROWS[row][j][1];
						if (op == 2) {
							b.string(TEXTS[o[field++]]);
						} else if (op == 0) {
							b.write(o[field++], width);
						} else {
							b.signed(o[field++], width);
						}
					}
				}
				if (field != o.length) {
					throw new IllegalArgumentException("object " + i + " of layer " + layer + " has " + o.length + " values, its type needs " + field);
				}
			}
		}
	}

	/**
	 * Bits, most significant first, as BitReader reads them.
	 */
	static final class Bits {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int current, count;

		void write(int value, int n) {
			if (value < 0 || value >= (1 << n)) {
				throw new IllegalArgumentException(value + " does not fit in " + n + " bits");
			}
			for (int i = n - 1; i >= 0; i--) {
				current = (current << 1) | ((value >> i) & 1);
				if (++count == 8) {
					out.write(current);
					current = 0;
					count = 0;
				}
			}
		}

		void signed(int value, int n) {
			write(value + (1 << (n - 1)), n);
		}

		void align() {
			while (count != 0) {
				write(0, 1);
			}
		}

		// A string starts on a byte boundary and is stored as DataOutputStream.writeUTF stores it
		void string(String s) throws IOException {
			align();
			new DataOutputStream(out).writeUTF(s);
		}

		int position() {
			return out.size() * 8 + count;
		}
	}

	static void writeImage(File file, int id) throws IOException {
		int[] s = SPRITES[id];
		BufferedImage image = new BufferedImage(s[0] * s[2], s[1], BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.61803f) % 1f, 0.6f, 0.9f);
		if (id == 16) {
			rgb = 0;
		}
		for (int y = 0; y < image.getHeight(); y++) {
			// The font strip's rows: white text, and the dark row that shadows and dialogs use
			if (id == 37) {
				rgb = y < 11 ? 0xffffff : 0x303030;
			}
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", file);
	}

	/**
	 * A format 0 MIDI file whose one track holds only a tempo and, a bar later, its end.
	 */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		byte[] track = {
			0x00, (byte) 0xff, 0x51, 0x03, 0x07, (byte) 0xa1, 0x20,
			(byte) 0x83, 0x00, (byte) 0xff, 0x2f, 0x00
		};
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		return b.toByteArray();
	}

	static void writeJad(File jar, String[] args) throws IOException {
		StringBuffer jad = new StringBuffer();
		try (JarFile jarFile = new JarFile(jar)) {
			for (Map.Entry<Object, Object> e : jarFile.getManifest().getMainAttributes().entrySet()) {
				String name = e.getKey().toString();
				if (name.startsWith("MIDlet-") || name.startsWith("MicroEdition-")) {
					jad.append(name).append(": ").append(e.getValue()).append('\n');
				}
			}
		}
		jad.append("MIDlet-Jar-URL: ").append(jar.getName()).append('\n');
		jad.append("MIDlet-Jar-Size: ").append(jar.length()).append('\n');
		for (int i = 2; i < args.length; i++) {
			jad.append(args[i]).append('\n');
		}
		String name = jar.getName().replaceAll("\\.jar$", ".jad");
		write(new File(jar.getParentFile(), name), jad.toString().getBytes("UTF-8"));
	}

	static void write(File file, byte[] bytes) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}
}
