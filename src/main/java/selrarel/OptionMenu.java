/*
 * Lays out and draws a vertical menu centred on a point, either as bitmap-font text or as cuts
 * from one image strip, optionally inside a framed box and with decorations beside the focused
 * row. An item's state decides how it is treated: 0 or below hides it and takes no room, 1 shows
 * it as selectable, and 2 shows it but moveSelection steps over it. The sizing methods feed paint,
 * and the key handler moves the focus that paint highlights.
 */
package selrarel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
	
	Sprite iconSprite = null;
	
	int[] itemOffsets = null;
	
	private boolean useImageStrip;

	String[] items = null;
	
	byte[] itemStates = null;
	
	private int itemGap;

	private int disabledColor = 0x777777;
	private int normalColor = 0xcccccc;
	private int focusColor = 0xeeee00;
	
	private int selectedIndex = 0;
	
	private Sprite repeatSprite, leftDecor, rightDecor;
	private int repeatStart, repeatEnd;
	
	private int alignment;

	private Sprite boxCorners, boxFill;
	
	/**
	 * Values of zero or below leave paint to size the box from the content.
	 */
	private int boxWidth = -1, boxHeight = -1;
	
	
	private int itemCount;
	public final void setBackground(Sprite corners, Sprite fill) {
		boxCorners = corners;
		boxFill = fill;
	}
	
	public final void setArrows(Sprite left, Sprite right) {
		leftDecor = left;
		rightDecor = right;
	}
	
	public final void setItem(int i, String text) {
		if (items != null) {
			items[i] = text;
		}
	}
	
	public OptionMenu(String[] itemsArray, Sprite leftDecoration, Sprite rightDecoration, int alignment) {
		this.leftDecor = leftDecoration;
		this.rightDecor = rightDecoration;
	
		items = itemsArray;
		initItemStates(itemsArray.length);
		
		this.useImageStrip = false;
		this.alignment = alignment;
	}

	private void initItemStates(int length) {
		
		itemCount = length;
		itemStates = new byte[length];
		
		for (int i = 0; i < length; i++) {
			itemStates[i] = 1;
		}
		
	}

	public final void setSelectedIndex(int index) {
		// Stored unchecked; moveSelection steps from whatever index is here.
		selectedIndex = index;
	}
	
	public final void setItemState(int index, byte state) {
		itemStates[index] = state;
	}
    
	public final int getTotalHeight(BitmapFont font) {
		
		int itemHeight = font.lineHeight;
		
		int activeItems = 0;
		for (int i = 0; i <itemCount; i++) {
			
			if (itemStates[i] > 0) {
				activeItems++;
			}
		}
    	
		// Hidden items take no room and gaps sit only between rows: three 16 pixel rows with a 4
		// pixel gap give 3*20-4 = 56.
		return (itemHeight + itemGap) * activeItems - itemGap;
	}

	public final int getTotalWidth(BitmapFont font) {
		
		int width = 0;
		int temp = 0;
		
		// Counts every item, hidden ones too, then adds padding plus width for each decoration
		// that is present.
		for (int i = 0; i < (items.length); i++) {
			temp = font.stringWidth(items[i]);
			
			if (temp > width) { 
				width = temp;
			}
		}
		
		if (leftDecor != null) {
			width += GameEngine.padding + leftDecor.width;
		}
		
		if (rightDecor != null) {
			width += GameEngine.padding + rightDecor.width;
		}
		return width;
	}
	
	public final void setBox(int width, int height) {
		boxWidth = width;
		boxHeight = height;
	}
	
	public final void paint(Graphics g,
			BitmapFont font, int x, int y, boolean shadow) {

		int itemHeight = !useImageStrip ? font.lineHeight :
			iconSprite.height;
		int spacing = 0;
		
		int width = 0;
		
		int totalHeight = getTotalHeight(font);
		// The block is centred on y: 56 pixels tall at y 100 starts at 72.
		int top = (y - totalHeight/2);
		
		int boxWidth = 0;
		int boxHeight = 0;
		int boxLeft = 0;
		int boxTop = 0;
		
		if (boxCorners != null) {
			
			
			if (this.boxWidth > 0 && this.boxHeight > 0) {
				boxWidth = this.boxWidth;
				boxHeight = this.boxHeight;
			} else {
				int totalWidth = getTotalWidth(font);
				// Auto size adds a fifth on each axis, so content 100 wide gets a 120 wide box,
				// centred on (x, y).
				boxWidth = totalWidth + totalWidth/5;
				boxHeight = totalHeight + totalHeight/5;
			}
			
			
			boxLeft = x - boxWidth/2;
			boxTop = y - boxHeight/2;
			
			GameEngine.drawFrame(g, boxLeft, boxTop, boxWidth, boxHeight,
					boxCorners, boxFill, -1);
		}
		
		for (int item_i = 0; item_i <itemCount; item_i++) {

			int state = itemStates[item_i];
			if (state <= 0) {
				continue;
			}
			
			if (useImageStrip) {

				// Strip holds normal items, then focused items, then state-2 items
				int c_i = item_i;
				if (state == 2) {
					c_i += itemCount * 2;
				} else if (item_i == selectedIndex) {
					c_i += itemCount;
				}
				
				// itemOffsets holds cumulative right edges, so a cut runs from the previous entry
				// to this one: offsets 40 and 90 make item 1 a 50 pixel cut starting at 40.
				int last = c_i == 0 ? 0 : itemOffsets[c_i-1];
				int clipWidth = itemOffsets[c_i] - last; 
				
				g.setClip(x, top, clipWidth, itemHeight);
				
				iconSprite.drawFrame(g, x - last, top, 0, false);
				
			} else {
				
				width = font.stringWidth(items[item_i]);
				
				// itemX and spacing are the text's left and right edges under the alignment, used
				// only to place decorations; the font aligns the text itself from x.
				int itemX = x;
				switch (alignment) {
					case Graphics.HCENTER:
						itemX = itemX - (width) / 2;
						break;
					case Graphics.RIGHT:
						itemX = itemX - (width);
						break;
					case Graphics.LEFT:
					default:
				}
				spacing = itemX + width;
				

				if (repeatSprite != null) {
					if (item_i == selectedIndex) {
						
						// Tiles the repeat sprite from repeatStart toward repeatEnd behind the
						// focused row; the last tile may overrun repeatEnd.
						int currentX = repeatStart;
						while (currentX < repeatEnd) {
							
							repeatSprite.drawFrame(g, currentX, 
									top - (repeatSprite.height - itemHeight)/2, 0, false);
							currentX += repeatSprite.width;
						}
					}
				} else if (leftDecor != null || rightDecor != null) {
					
					if (item_i == selectedIndex) {
						if (leftDecor != null) {
							// Decorations sit one padding outside the text and are centred on the
							// row: a 20 pixel arrow beside a 12 pixel row starts 4 pixels above
							// it.
							leftDecor.drawFrame(g,
									itemX - GameEngine.padding - leftDecor.width, 
									top - (leftDecor.height - itemHeight)/2,
									0, false);
							
						}
						if (rightDecor != null) {
							rightDecor.drawFrame(g, spacing + GameEngine.padding, 
									top - (rightDecor.height - itemHeight)/2,
									0, false);
						}
					}
				} else {
					// Colour is set only when no decoration is drawn, and state 2 takes precedence
					// over focus.
					g.setColor((state == 2) ? disabledColor : (item_i == selectedIndex) ? focusColor : normalColor);
				}
								
				if (state != 0) {

					if (shadow) {
						font.drawWithShadow(g,
								items[item_i],
								x,
								top,
								0,
								alignment | Graphics.TOP);
					} else {
						font.drawString(g,
								items[item_i],
								x,
								top,
								0,
								alignment | Graphics.TOP);
					}
				}
			}

			top += itemHeight + itemGap;
		}
	}

	/**
	 * UP moves up and DOWN moves down, wrapping, and lands only on state 1 items. At least one
	 * must exist or the loop never ends. FIRE and the left soft key return the chosen index. Moves
	 * and unknown actions return -1.
	 */
	public final int moveSelection(int action) {
		
		switch (action) {
		case Canvas.UP:
			do {
				// From 0 in a four-item menu, UP tries 3, then 2, and so on.
				selectedIndex = (selectedIndex == 0 ? itemCount : selectedIndex) - 1;
			} while (itemStates[selectedIndex] != 1);
			break;
		case Canvas.DOWN:
			do {
				selectedIndex = (selectedIndex == itemCount - 1 ? -1 : selectedIndex) + 1;
			} while (itemStates[selectedIndex] != 1);
			break;
		case GameEngine.KEY_LEFT_SOFT:
		case Canvas.FIRE:
			return selectedIndex;
		default:
			return -1;
		}
		
		return -1;
	}
}
