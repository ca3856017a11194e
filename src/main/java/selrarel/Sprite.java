package selrarel;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of equal frames in one image, side by side from (srcX, srcY). GameEngine.loadData
 * reads the fields from /data and supplies the drawing.
 */
public abstract class Sprite {

	public short srcX, srcY, width, height;

	public short frameCount;

	public short imageIndex;

	public short id;

	// Shared animation frame, used by drawFrame when frameDelay > 0
	public short frame;

	public boolean flippable;

	public int frameDelay;

	public int elapsed;

	// Draws frame 0 centred on (x, y)
	public abstract void draw(Graphics g, int x, int y);

	public abstract void advance(int count);

	public abstract void drawFrame(Graphics g, int x, int y, int frameIndex, boolean flipped);

	public abstract void drawPattern(Graphics g, int x, int y, int patternX, int patternY);

	public abstract void drawGrid(Graphics g, int x, int y, int patternX, int patternY);
}
