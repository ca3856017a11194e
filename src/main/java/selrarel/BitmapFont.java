/*
 * Draws text from a sprite strip whose glyphs sit side by side, each glyph's left edge given by an
 * offset table. Rows of lineHeight pixels act as pages, such as a face and its shadow. Characters
 * map to glyph indices, widths come from differences of neighbouring offsets, and drawing clips
 * the sprite to one glyph at a time.
 */
package selrarel;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	
	private final int letterSpacing;

	public final int lineHeight;
	public final int glyphHeight;
	private final short[] glyphOffsets;
	
	private Sprite glyphImage;
	
    public BitmapFont(Sprite image, int glyphSpacing, int lineCount,
    		int glyphHeight, short[] glyphs) {
		this.glyphHeight = glyphHeight;
		this.glyphOffsets = glyphs;
		this.letterSpacing = glyphSpacing;
		this.glyphImage = image;
		this.lineHeight = image.height / lineCount;
	}

	public final int charAdvance(char c) {
		
	    final int i = charToIndex(c);

	    int width = 0;
		
		// Spaces advance 3 pixels; missing glyphs and line breaks advance nothing. The offset
		// table needs entries up to index 65, one past the highest glyph, 64.
		if (i < 101) {
			if (i == 100)
				width += 3;
			else
			width += glyphOffsets[i+1] - glyphOffsets[i] + letterSpacing;
		}

		return width;
	}

	public final int stringWidth(String text) {
		int width = 0;
		
		for (int i = 0; i < text.length(); i++) {
			width += charAdvance(text.charAt(i));
		}
		
		// Drops the spacing after the last glyph, so an empty string measures minus the spacing.
		return width - letterSpacing;
	}

	public final int drawWithShadow(final Graphics g, String str,
			int x, int y, int page, int anchor) {
		// The shadow page is drawn first, a tenth of a line down and right, so the main page
		// covers it: lineHeight 20 gives a 2 pixel shadow.
		final int shadow = lineHeight/10;
		drawString(g, str, x+shadow, y+shadow, page+1, anchor);
		return drawString(g, str, x, y, page, anchor);
	}
	
	public final int drawString(final Graphics g, String str,
			int ix, int iy, int frame, int anchor) {
		
		int y = iy;
		int ci;

		if ((anchor & Graphics.BOTTOM) > 0)
			y = iy - lineHeight;
		else if ((anchor & Graphics.VCENTER) > 0)
			y = iy - lineHeight/2;

		int x = ix;
		if ((anchor & Graphics.RIGHT) > 0)
			x = ix-stringWidth(str);
		else if ((anchor & Graphics.HCENTER) > 0)
			x = ix-stringWidth(str)/2;

		for (int i = 0; i < str.length(); i++) {
			
			char c = str.charAt(i);
			ci = charToIndex(c);

			if (ci < 100) {
				int ciLeft = glyphOffsets[ci];
				int upcomingWidth = glyphOffsets[ci+1]-ciLeft;
				
				g.setClip(x, y, upcomingWidth, lineHeight);
				// Placing the image left by the glyph's offset and up by whole page rows lines up
				// the chosen glyph of that page with the clip.
				glyphImage.drawFrame(g, x-ciLeft, y-(frame*lineHeight), 0, false);
				x += upcomingWidth + letterSpacing;
			}
			if (ci == 100)
					x += 3;
		}
		
		// Leaves a fixed 1000 by 1000 clip at the origin, not the caller's earlier clip; the
		// returned x includes spacing after the last glyph.
		g.setClip(0, 0, 1000, 1000);
		
		return x;
	}

	// Glyph index; 100 is a space, 101 a missing glyph, 102 a line break
	private static int charToIndex(char c) {
		if (c >= 'A' && c <= 'Z')
			return (c - 'A');
		else if (c >= '0' && c <= '9')
			return (c - '0' + 51);
		else
		switch (c) {
		case ' ':
			return 100;
		case '.':
			return 36;
		case ',':
			return 37;
		case ':':
			return 38;
		case '=':
			return 39;
		
		case '(':
			return 48;
		case ')':
			return 49;
		case '&':
			return 47;
		case '@':
			return 50;
		case '?':
			return 44;
		case '!':
			return 43;
		case ';':
			return 40;
		case '+':
			return 41;
		case '%':
			return 61;
		case '-':
			return 62;
		case '/':
			return 63;
		case '\'':
			return 42;
		case '\"':
			return 45;
		case '\u00C6':
			return 32;
		case '\u00D8':
			return 33;
		case '\u00C5':
			return 34;
		case '\u00C4':
			return 35;
			case '\u2122':
				return 64;
			case '\u00A9':
				return 46;

			case '\n':
				return 102;

		case '\u00D6':
			return 29;
		case '\u00DC':
			return 30;
		case '\u0130':
			return 31;
		case '\u00C7':
			return 26;
		case '\u011E':
			return 27;
		case '\u015E':
			return 28;
		default: {
			System.out.println("Missing char: " + c + "("+(int)c+")");
			return 101;
		}
		}
	}
}
