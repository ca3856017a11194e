/*
 * Sets out what a game screen supplies to the engine: painting, key input, timed updates, soft key
 * labels and level control. It also declares drawing and span hooks matching the drawLayer,
 * drawMap and span calls SpriteMap makes on GameEngine.screen. It holds the shared score, lives,
 * level number and end flag. A static helper rewrites an object's raw movement rows into the
 * layout that SpriteMap.partition compares.
 */
package selrarel;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	
	public boolean gameEnded;
	
	public int score;
	
	public int lives;
	
	public int levelNumber;

	public abstract void paint(Graphics g);
	
	public abstract boolean keyPressed(int key);
	
	public abstract void keyReleased(int key);
	
	public abstract boolean update(int ms);
	
	public abstract String leftSoftKeyLabel();

	public abstract String rightSoftKeyLabel();
	
	public abstract void drawSprite(Graphics g, Sprite sprite, int originX, int originY);
	
	public abstract int getResult();

	public abstract void drawLayer(Graphics g, int layer, SpriteMap map);
	
	/**
	 * Partition adds this to posX before dividing by the cell size, so it is in position units,
	 * thousandths of a pixel.
	 */
	public abstract int getSpanX(MapObject mo);

	public abstract int getSpanY(MapObject mo);

	public abstract void startLevel(int level);

	public abstract boolean canContinue();
	
	public abstract void continueGame();

	public abstract int getUnlockedLevels();

	public abstract void dialogClosed();

    public static void prepareMovement(MapObject mapObject) {
        
        if (mapObject.animationData[3] != null) {
            
        	System.out.println("Modifying slopemove object");
            
        	// All three raw values are read before row 3 is overwritten below; the y step is
        	// negated, so a positive stored y lowers posY.
        	int dstX = mapObject.animationData[3][0];
            int dstY = -mapObject.animationData[3][1];
            
            int distance = mapObject.animationData[3][2] * 1000;
            
            int speedX = 0;
            int speedY = 0;
            
            if (dstX == 0 && dstY == 0) {
            	speedX = 0;
            	speedY = 0;
            } else {
            	// The longer axis gets the full speed and the other is scaled down with
            	// truncation: x step 4, y step 2 and distance 3 give 3000 on x and 3000*2/4 = 1500
            	// on y.
            	if (Math.abs(dstX) > Math.abs(dstY)) {
            		speedX = distance;
            		speedY = distance * Math.abs(dstY) / Math.abs(dstX);
            	} else {
            		speedX = distance * Math.abs(dstX) / Math.abs(dstY);
            		speedY = distance;
            	}
            }
 
            // Becomes: start x, start y, end x, end y, speed x, speed y, 0
            mapObject.animationData[3][0] = mapObject.posX;
            mapObject.animationData[3][1] = mapObject.posY;
            
            // The layout in the comment above holds only if row 3 had exactly three entries, since
            // the remaining values are appended after them.
            mapObject.animationData[3][2] = mapObject.posX + dstX * 1000;
            mapObject.appendProperty(3, mapObject.posY + dstY * 1000);

            mapObject.appendProperty(3, dstX < 0 ? -speedX : speedX);
            mapObject.appendProperty(3, dstY < 0 ? -speedY : speedY);
            
            mapObject.appendProperty(3, 0);

            System.out.println("Modifying slopemove object startx: " + mapObject.posX + 
            		" endx: " + (mapObject.posX + dstX * 1000) + " starty: " + mapObject.posY + " endy: " + 
            			(mapObject.posY + dstY * 1000) + " speedx: " + speedX + " speedy: " + speedY);
        }

        if (mapObject.animationData[4] != null) {
            // Row 4 ends up with its larger bound first and the smaller appended: range -5 at posX
            // 10000 stores 10000, then 5000.
            int range = mapObject.animationData[4][0] * 1000;
            if (range < 0) {
                mapObject.animationData[4][0] = mapObject.posX;
            	mapObject.appendProperty(4, mapObject.posX + range);
            } else {
                mapObject.animationData[4][0] = mapObject.posX + range;
            	mapObject.appendProperty(4, mapObject.posX);
            }
        }
    }
    
    public abstract void drawMap(Graphics g, SpriteMap sp);
	
}
