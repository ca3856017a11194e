/*
 * Holds a map's objects by layer and walks them in layer order through a cursor that getFirstNear
 * resets, next advances and current reads. Before partition the walk covers the whole per-layer
 * grid. Partition files fixed objects into grid cells, keeps moving or parallax ones in one list
 * and drops the grid; after that, getFirstNear merges only the objects near a point. draw
 * positions the cursor once, and each drawLayer call consumes the run on its layer, so the walk
 * must yield layers in ascending order.
 */
package selrarel;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteMap {
    public int width;
    public int height;
    private MapObject[][] objectGrid;
    /**
     * Per-layer parallax as a percentage; any nonzero value keeps that layer's objects out of the
     * cell buckets.
     */
    public int[] parallaxX;
    public int[] parallaxY;
    public Vector imageIds;
    /**
     * Layers below this are drawn before screen.drawMap, the rest after it.
     */
    public int splitLayer;

    int layerCount;

    int currentIndex;
    int currentLayer;
    Vector visibleList;

    /**
     * The cell last merged into visibleList; -1 forces a merge on the first call.
     */
    int cellX = -1;
    int cellY = -1;
    private boolean partitioned = false;
    // Moving or parallax objects, considered regardless of the cell
    Vector movingObjects;
    Vector[][] cellBuckets;
    int cellSizeX;
    int cellSizeY;

    
    int cellCountX;
    int cellCountY;

    public SpriteMap(int layers) {
        imageIds = new Vector();

        this.parallaxX = new int[layers];
        this.parallaxY = new int[layers];
    }

    public final MapObject getObjectAt(int layer, int index) {
        if (this.objectGrid != null) {
            // Returns null once partition has dropped the grid.
            return this.objectGrid[layer][index];
        } else {
            return null;
        }
    }
    
    public final void setGrid(MapObject[][] g) {
        this.objectGrid = g;
        this.layerCount = g.length;
    }
    
    public final MapObject getFirstNear(int xIn, int yIn) {

        if (!this.partitioned) {
            this.currentLayer = 0;
            this.currentIndex = -1;
            return nextUnpartitioned();
        } 
        
        // Positions are in thousandths of a pixel, as draw multiplies the camera by 1000, and must
        // give cell indices inside cellBuckets.
        int xIdx = xIn / cellSizeX;
        int yIdx = yIn / cellSizeY;
        
        // Same cell as last time, so the cached list is replayed from its start.
        if (xIdx == this.cellX && yIdx == this.cellY) {
            this.currentIndex = -1;
            return next();
        } else {
            this.cellX = xIdx;
            this.cellY = yIdx;
            
        }

        // Sources are the moving list, this cell and the cells to its right, below and
        // below-right, so a view no larger than one cell that starts in this cell is covered.
        Enumeration[] enums = new Enumeration[5];
        MapObject[] next = new MapObject[enums.length];
        
        enums[0] = movingObjects.elements();
        next[0] = (enums[0].hasMoreElements()) ? (MapObject) enums[0].nextElement() : null;

        enums[1] = cellBuckets[xIdx][yIdx].elements();
        next[1] = (enums[1].hasMoreElements()) ? (MapObject) enums[1]
                .nextElement() : null;

        if (xIdx + 1 < cellCountX) {
            enums[2] = cellBuckets[xIdx + 1][yIdx].elements();
            next[2] = (enums[2].hasMoreElements()) ? (MapObject) enums[2]
                    .nextElement() : null;
        } else {
            enums[2] = null;
        }

        if (yIdx + 1 < cellCountY) {
            enums[3] = cellBuckets[xIdx][yIdx + 1].elements();
            next[3] = (enums[3].hasMoreElements()) ? (MapObject) enums[3]
                    .nextElement() : null;
        } else {
            enums[3] = null;
        }
        if (xIdx + 1 < cellCountX && yIdx + 1 < cellCountY) {
            enums[4] = cellBuckets[xIdx + 1][yIdx + 1].elements();
            next[4] = (enums[4].hasMoreElements()) ? (MapObject) enums[4]
                    .nextElement() : null;
        } else {
            enums[4] = null;
        }

        visibleList = new Vector();

        // Merge the sources in layer order, skipping duplicates
        while (true) {

            int nextEnum = -1;
            // Each pass takes the head with the smallest layer, the earlier source winning ties;
            // objects on layer 1000 or above are never picked.
            int nextLayer = 1000;

            for (int i = 0; i < enums.length; i++) {
                if (enums[i] != null && next[i] != null
                        && next[i].layer < nextLayer) {
                    nextLayer = next[i].layer;
                    nextEnum = i;
                }
            }

            if (nextEnum == -1) {
                break;
            }

            MapObject object = next[nextEnum];
            next[nextEnum] = enums[nextEnum].hasMoreElements() ? (MapObject) enums[nextEnum]
                    .nextElement()
                    : null;
            // An object spanning several of these cells sits in each bucket, so contains keeps a
            // single copy.
            if (!visibleList.contains(object)) {
                visibleList.addElement(object);
            }
        }

        this.currentIndex = -1;
        visibleList.trimToSize();
        return next();
    }

    public final int getCurrentLayer() {
        return this.currentLayer;
    }

    /**
     * Reads the object under the cursor without advancing, so drawLayer picks up where the
     * previous layer stopped.
     */
    private MapObject current() {

        if (!this.partitioned) {
            if (this.currentLayer == this.objectGrid.length) {
                return null;
            }

            return this.objectGrid[this.currentLayer][this.currentIndex];
        } else {
            if (this.currentIndex == visibleList.size()) {
                return null;
            }

            return (MapObject) visibleList.elementAt(this.currentIndex);
        }
    }

    private MapObject nextUnpartitioned() {
        MapObject nextMapObject = null;
        this.currentIndex++;
                
        // At the end of a layer, moves to index 0 of the next non-empty layer; returns null once
        // all are used, leaving currentLayer equal to the layer count, which current checks.
        if (this.currentIndex == this.objectGrid[this.currentLayer].length) {
            this.currentIndex = 0;
            this.currentLayer++;
            if (this.currentLayer >= this.objectGrid.length) {
                return null;
            }
            while (this.objectGrid[this.currentLayer].length == 0) {
                this.currentLayer++;
                if (this.currentLayer >= this.objectGrid.length) {
                    return null;
                }
            }
            nextMapObject = this.objectGrid[this.currentLayer][this.currentIndex];
        } else {
            nextMapObject = this.objectGrid[this.currentLayer][this.currentIndex];
        }

        return nextMapObject;
    }

    public final MapObject next() {

        if (!this.partitioned) { 
            return nextUnpartitioned(); 
        } else {

        this.currentIndex++;

        if (currentIndex == visibleList.size()) {
            return null;
        }
        MapObject mapObject = (MapObject) visibleList.elementAt(currentIndex);

        // Keeps getCurrentLayer in step with the merged list.
        this.currentLayer = mapObject.layer;
        return mapObject;
        }
    }

    public final void partition(int cellSizeX, int cellSizeY) {

        this.cellSizeX = cellSizeX;
        this.cellSizeY = cellSizeY;

        movingObjects = new Vector();
        // Width and height are divided by the same cell size as positions, so they share posX's
        // units; the +1 adds the partial edge cell.
        cellCountX = this.width / cellSizeX + 1;
        cellCountY = this.height / cellSizeY + 1;
        cellBuckets = new Vector[cellCountX][cellCountY];
        for (int x = 0; x < cellCountX; x++) {
            for (int y = 0; y < cellCountY; y++) {
                cellBuckets[x][y] = new Vector();
            }
        }

        int objectCount = 0;
        for (int onLayer = 0; onLayer < this.objectGrid.length; onLayer++) {
            for (int i = 0; i < objectGrid[onLayer].length; i++, objectCount++) {
                
                // Row 3 counts as still when its start and end points match, and row 4 when its
                // two bounds match, following the layouts Actor.prepareMovement writes.
                MapObject obj = this.objectGrid[onLayer][i];
                
                // Objects that never move and have no parallax go into the cells they cover
                if ((obj. 
						animationData[3] == null 
				        || (obj.animationData[3][0] == 
				        	obj.animationData[3][2]
						    && obj.animationData[3][1] == 
						       obj.animationData[3][3]
						   )
					   )
						&& (obj.animationData[4] == null ||
		obj.animationData[4][0] == 
				       obj.animationData[4][2])
					   && this.parallaxX[onLayer] == 0
					   && this.parallaxY[onLayer] == 0

				) {
                    
					// Every cell the span touches gets the object: cell size 100000 with x from
					// 150000 spanning 80000 gives cells 1 and 2; cells outside the grid are
					// dropped.
					int startX = (obj.posX) / cellSizeX;
					int endX = (obj.posX + GameEngine.screen.getSpanX(obj)) / cellSizeX;
					
					int startY = (obj.posY) / cellSizeY;
					int endY = (obj.posY + GameEngine.screen.getSpanY(obj)) / cellSizeY;
					
					for (int cell_x = startX; cell_x <= endX; cell_x++) {

						for (int cell_y = startY; cell_y <= endY; cell_y++) {
							
                            System.out.println("Adding "+objectCount+" (" + obj.type + ") to (" +
									 cell_x + "," + cell_y + ")");
							if (cell_x < 0 || cell_x >= cellCountX
									|| cell_y < 0 || cell_y >= cellCountY) {
								continue;
							}
							cellBuckets[cell_x][cell_y].addElement(obj);
						}
					}
				} else {
					this.movingObjects.addElement(obj);
				}
			}
		}
        this.movingObjects.trimToSize();

        for (int i = 0; i < cellCountX; i++) {  
			for (int j = 0; j < cellCountY; j++) {
				cellBuckets[i][j].trimToSize();
			}
		}
        this.layerCount = this.objectGrid.length;
        // From here getObjectAt returns null and every walk uses visibleList; layerCount keeps the
        // count that draw needs.
        this.objectGrid = null; 
        this.partitioned = true;
	}

	public final void draw(Graphics g, int cameraX, int cameraY, int baseY, int offsetY) {
		// Puts the cursor on the first object near the camera; the drawLayer calls below consume
		// objects from there layer by layer.
		this.getFirstNear(cameraX*1000, cameraY*1000);
		int viewY = cameraY - offsetY;
		int baseViewY = (baseY - offsetY);

		int endLayer = this.splitLayer;
		
		int currentLayer = 0;
		while (currentLayer < endLayer) {
			drawLayer(currentLayer, g, cameraX, viewY, baseViewY);
			currentLayer++;
		}

		// Hands over to the screen between the back and front layers.
		GameEngine.screen.drawMap(g, this);
		
		currentLayer = this.splitLayer;
		while (currentLayer < this.layerCount) {
			
			drawLayer(currentLayer, g, cameraX, viewY, baseViewY);
			currentLayer++;
		}
	}

	private void drawLayer(int layer, Graphics g, int cameraX,
			int viewY, int baseViewY) {
		// Parallax is a percentage of the camera's x: x 200 at 50 gives an offset of -100.
		int layerOffsetX = cameraX * this.parallaxX[layer] / 100 - cameraX;
		// Y parallax scales baseViewY, not the camera: baseViewY 80, parallaxY 50 and viewY 30
		// give -40 - 30 = -70; at 0 the layer follows viewY alone.
		int layerOffsetY = -(baseViewY* this.parallaxY[layer]) / 100 - viewY;
		
		if (GameEngine.screen != null) {
			GameEngine.screen.drawLayer(g, layer, this);
		}

		MapObject obj = current();
		
		// Stops at the first object of another layer, leaving it under the cursor for the next
		// call.
		while (obj != null && (layer == obj.layer)) {

			if (!obj.hidden && obj.sprite != null) {

				int objX = obj.posX / 1000 + layerOffsetX;
				int objY = obj.posY / 1000 + layerOffsetY;
				
				// Row 2 draws a pattern, otherwise row 5 a grid, otherwise frame 0, mirrored when
				// row 4's second entry is positive.
				if (obj.animationData[2] != null) {
					obj.sprite.drawPattern(g, objX, objY,
							obj.animationData[2][0],
							obj.animationData[2][1]);
				} else if (obj.animationData[5] != null) {
					obj.sprite.drawGrid(g, objX, objY,
							obj.animationData[5][0],
							obj.animationData[5][1]);
				}
				else {
					boolean shouldFlip = obj.animationData[4] != null
							&& obj.animationData[4][1] > 0;
					obj.sprite.drawFrame(g, objX, objY, 0, shouldFlip);
				}
			}
			// Hidden and sprite-less objects are still stepped past.
			obj = next();
		}
	}
}
