/*
 * Central static hub for a J2ME game. On class load it decodes a packed bit stream from the
 * "/data" resource: image containers and their sprites, an object field layout, per-type row
 * permissions with sprite links, and a table of level bit offsets. loadLevel later reopens the
 * same resource, skips to one level's offset and builds a SpriteMap from those tables, while
 * images load lazily on first draw or in bulk through refreshImages. The same shared static state
 * also drives a timed frame sequence (setFrames, then drawAnimation each tick), a paged dialog
 * (showDialog, then tickDialog each frame), key mapping, MIDI playback that chains tracks through
 * the PlayerListener callback, and an options menu that toggles music and vibration.
 */
package selrarel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The single instance exists to serve as the PlayerListener for MIDI players and to reach bundled
 * resources through getClass.
 */
public final class GameEngine implements PlayerListener
{
	/////////////////////////////////
	//  Public static fields       //
	/////////////////////////////////
	
	public static int padding=2;
	/**
	 * Used by sprite drawFrame to skip drawing outside the viewport, and by drawTiled as the area
	 * to cover.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * When non-null, every drawFrame of a loaded sprite calls screen.drawSprite after drawing the
	 * image.
	 */
	public static Actor      screen;
	public static Display    display;
	public static BitmapFont font;

	public static OptionMenu menu;

	// soft key codes as returned by mapKey
	public static final int KEY_LEFT_SOFT = -87654321;
	/**
	 * Returned by mapKey in place of device key codes; both are negative and far from the small
	 * positive Canvas game action values.
	 */
	public static final int KEY_RIGHT_SOFT = -87654320;
	
	public static final String[] labelsPrimary=
	{
		"NPODOLGUT\u00dc", "HOBAR UJPA", "NOMOW\u00dc",
		"PEKOPDV", "HACTPOXKU", "CBEDEHUR", "BVXTU"
	};
	
	public static final String[] labelsSecondary=
	{
		"NPODOLGUT\u00dc", "ZAHOBO", "HACTPOXKU", "JLABHOE MEHQ", "BVXTU"
	};
	
	/////////////////////////////////
	//  Private static fields      //
	/////////////////////////////////
	private static GameEngine instance;
	
	// Image management
	private static Image[] images;
	/**
	 * Keyed by Integer sprite id, numbered from 0 across all containers in the order they are
	 * read.
	 */
	private static Hashtable sprites;
	
	// Animation management
	private static int currentFrame;
	/**
	 * Parallel arrays indexed by currentFrame; frameTime is the time accumulated in the current
	 * frame, and -1 marks a sequence not yet started.
	 */
	private static int[]    frameDurations;
	private static int[]    frameColors;
	private static int      frameTime;
	private static Sprite[] frameSprites;
	
	// Misc
	private static int imageCount;
	/**
	 * Bit offsets from the start of "/data", one per level, used by loadLevel to skip directly to
	 * a level.
	 */
	private static int[] levelOffsets;
	
	// Object field layout
	private static int[][] fieldCodes;
	private static int rowCount;
	/**
	 * rowAllowed[type][row] tells readLevel whether objects of that type carry that row of fields;
	 * typeSprites[type] is their sprite or null.
	 */
	private static boolean[][] rowAllowed;
	private static Sprite[]    typeSprites;
	
	///////////////////////////////
	//  Dialog private variables //
	///////////////////////////////
	private static String dialogText;
	/**
	 * Keeps accumulating in tickDialog even when no dialog is shown; showDialog resets it to zero.
	 */
	private static int dialogElapsed;
	private static int dialogDuration;
	private static Sprite dialogIcon;
	private static int    dialogX;
	private static int    dialogY;
	private static int    dialogWidth;
	private static int    dialogHeight;
	private static boolean dialogCentered; 
	private static boolean dialogActive;
	private static Sprite  dialogButton;
	private static Sprite  dialogBorder;
	/**
	 * Number of wrapped text lines skipped when the dialog draws, which is how the text is paged.
	 */
	private static int     dialogPressCount;
	/**
	 * Result of the last drawDialog; incrementPress only pages forward while this is true.
	 */
	private static boolean dialogTextOverflow;
	
	//////////////////////////////
	//  Midi private variables  //
	//////////////////////////////
	private static Player    player;
	private static boolean   musicEnabled;
	/**
	 * 2 makes startMusic loop a track indefinitely; 1 plays once, and playerUpdate then chains
	 * another track.
	 */
	static int               musicState;
	/**
	 * -1 means no track has been loaded yet; playRandomTrack avoids repeating this value.
	 */
	static int               currentTrack;
	public static Random     random;
	public static boolean    vibrationEnabled;
	
	//////////////////////////
	//  Static constructor  //
	//////////////////////////
	static
	{
		// The instance must exist before loadData, which opens the resource through
		// instance.getClass().
		instance=new GameEngine();
		try
        {
	        instance.loadData();
        }
        catch (IOException ex)
        {
	        // On a read failure the error is only printed, so the sprite, field, type and level
	        // tables stay unset.
	        ex.printStackTrace();
        }
        currentFrame=-1;
        // Five shared slots for level strings; readLevel fills them from index 0 on each level
        // load.
        textTable=new String[5];
        dialogActive=false;
        musicEnabled=false;
        musicState=1;
        currentTrack=-1;
        
        vibrationEnabled=true; 
	}
	
	//////////////////////////////////////////////////////////
	//  ANIMATION MANAGEMENT //////////////////////////////
	//////////////////////////////////////////////////////////
	public static void setFrames(Sprite[] pframes,int[] pdurations,int[] pcolors)
	{
		// -1 makes the next drawAnimation step straight into frame 0; the arrays are kept as given
		// and must be the same length.
		currentFrame=-1;
		frameTime=-1;
		frameDurations=pdurations;
		frameSprites=pframes;
		frameColors=pcolors;
	}
	
	/**
	 * Returns true when no sequence is set or when it has just finished, false while frames
	 * remain. A frame ends once frameTime exceeds its duration, with at most one step per call and
	 * the excess discarded. With durations {1000, 2000} and ticks of 600, the first call starts
	 * frame 0, the third call (time 1200) moves to frame 1.
	 */
	public static boolean drawAnimation(Graphics g,int count,int pScreenWidth,int pScreenHeight,Sprite fillPattern)
	{
		// Tick the animation, update sprites, and draw the correct frame
		if (frameSprites!=null)
		{
			frameTime+=count;
			// The -1 test comes first so frameDurations is never indexed at -1.
			if (currentFrame==-1||frameDurations[currentFrame]<frameTime)
			{
				++currentFrame;
				frameTime=0;
			}
			
			if (currentFrame<frameSprites.length)
			{
				g.setColor(frameColors[currentFrame]);
				// The draw of sprites built in loadData centres on the given point, so if the
				// arguments are the screen centre, doubling them makes the fill reach the full
				// screen.
				g.fillRect(0,0,pScreenWidth*2,pScreenHeight*2);
				frameSprites[currentFrame].draw(g,pScreenWidth,pScreenHeight);
				if (fillPattern!=null)
				{
					// Frames shorter than 1000 get no fade. Longer ones fade in over the first 500
					// and out over the last 500 through drawTiled with index time/40-2: time 40
					// gives -1, a black screen, and time 120 gives pattern frame 1.
					if (frameDurations[currentFrame]<1000)
					{}
					else if (frameTime<500)
						drawTiled(g,frameTime/40-2,fillPattern); 
					else if (frameTime>frameDurations[currentFrame]-500)
						drawTiled(g,(frameDurations[currentFrame]-frameTime)/40-2,fillPattern);
				}
			}
			
			// Continue animating
			if (currentFrame>=frameSprites.length)
			{
				// The sequence is cleared on the call that passes the last frame, so later calls
				// return true through the null branch.
				clearFrames();
				return true;
			}
		}
		else
			return true;
			
		return false;
	}
	
	/**
	 * A negative index blacks out the whole screen, an index within frameCount tiles that frame
	 * over the screen from the origin, and any larger index draws nothing.
	 */
	public static void drawTiled(Graphics g, int index, Sprite sprite)
	{
		if (index<0)
		{
			g.setColor(0);
			g.fillRect(0,0,screenWidth,screenHeight);
		}
		else
		if (index<sprite.frameCount)
		for (int y=0;y<screenHeight;y+=sprite.height)
			for (int x=0;x<screenWidth;x+=sprite.width)
				sprite.drawFrame(g,x,y, index, false);
	}
	
	private static void clearFrames()
	{
		currentFrame=-1;
		frameDurations=null;
		frameSprites=null;
	}
	
	/////////////////////////////////////////////
	//  RESOURCE MANAGEMENT  ////////////////////
	/////////////////////////////////////////////
	
	private static void loadData() throws IOException
	{
		// Stream layout in order: 6-bit image count, then per image a 4-bit sprite count and 54
		// bits per sprite, then the field, type and level tables.
		DataInputStream in=new DataInputStream(instance.getClass().getResourceAsStream("/data"));
		BitReader reader=new BitReader(in);
		
		// Read graphics info
		imageCount=reader.readBits(6);
		images=new Image[imageCount];
		sprites=new Hashtable(imageCount*2);
		
		int containerIndex;
		int spriteIndex = 0;
		int spriteCount;
		Sprite sprite;
		
		for (containerIndex=0;containerIndex<imageCount;++containerIndex)
		{
			spriteCount=reader.readBits(4);
			for (int j=0;j<spriteCount;++j)
			{
				// Every sprite in the table is this anonymous subclass, with all drawing routed
				// through drawFrame.
				sprite=new Sprite()
				{
					public final void draw(Graphics g, int x, int y)
					{
						// Centres the sprite: width 16 and height 8 drawn at (50, 40) put the
						// top-left corner at (42, 36).
						drawFrame(g, x-width/2, y-height/2, 0, false);
					}
					
					// Moves at most one frame per call and keeps the remainder: delay 100, elapsed
					// 90, count 30 gives 120, which steps once and leaves 20. It is only reached
					// through updateSprites for frameDelay above zero, so the modulo never divides
					// by zero.
					public final void advance(int count)
					{
						elapsed+=count;
						if (elapsed>frameDelay)
						{
							frame=(short)((frame+1)%frameCount);
							elapsed=elapsed%frameDelay;
						}
					}
					
					public final void drawFrame(Graphics g,int x,int y,int frameIndex,boolean flipped)
					{
						// Don't draw if entity is outside viewport 
						if ((x+width<0) ||
								x>screenWidth ||
								y> screenHeight ||
								y+height<0)
							return;
						if (!flippable) flipped=false;
						
						// Load image if it is not in the pool yet
						if (images[imageIndex]==null)
						{
							try
                            {
								loadImage(imageIndex);
                            }
                            catch (IllegalArgumentException e)
                            {
	                            e.printStackTrace();
                            }
                            catch (IOException e)
                            {
	                            e.printStackTrace();
                            }
						}
						
						// If frame rate exists, override frameIndex with animation frame counter
						if (frameDelay>0) frameIndex=frame;
						
						// Render frame at specified coordinates 
						g.drawRegion(images[imageIndex],srcX+width*frameIndex,srcY,
								width,height,(flipped?javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:0),x,y,
								Graphics.TOP | Graphics.LEFT);

						if (screen!=null) screen.drawSprite(g,this,x,y);			
					}
					
					// Draws a horizontal strip patternX cells wide. With 4 frames, frame 0 is a
					// single cell and frames 1, 2, 3 are left cap, middle and right cap; patternX
					// 4 draws frames 1, 2, 2, 3. With 10 frames, patternY rows are used as well;
					// any other frame count draws frame 0 once.
					public final void drawPattern(Graphics g,int x,int y,int patternX,int patternY)
					{
						// The first else binds to the patternX test and the second to the
						// frameCount==4 test.
						if (frameCount==4)
						if (patternX==1)
						drawFrame(g, x, y, 0, false);
						else {
						if (patternX==2)
							{
								drawFrame(g,x,y,1,false);
								drawFrame(g,x+width,y,3,false);
							} else
							if (patternX>=3)
							{
								drawFrame(g, x, y, 1, false);
								drawFrame(g, x+width*(patternX-1), y, 3, false);
								for (int i=1;i<patternX-1;++i)
									drawFrame(g, x+width*i, y, 2, false);
							}
						}
						else
						if (frameCount==10)
						{
							int frameOffset=0;
							// With more than one row the top row uses frames 4 to 6 instead of 1
							// to 3.
							if (patternY>1) frameOffset+=3;
							
							
							// A single-column pattern draws frame 0 only; the lower rows below
							// never draw for patternX 1.
							if (patternX==1)
								drawFrame(g, x, y, 0, false);
							else
							if (patternX==2)
							{
								drawFrame(g, x, y, 1+frameOffset, false);
								drawFrame(g, x+width, y, 3+frameOffset, false);
							}
							else
							if (patternX>=3)
							{
								drawFrame(g, x, y, 1+frameOffset, false);
								drawFrame(g, x+width*(patternX-1), y, 3+frameOffset, false);
								for (int i=1;i<patternX-1;++i)
									drawFrame(g, x+width*i, y, 2+frameOffset, false);
							}
							
							// Rows 1 to patternY-1 below the top use frames 7, 8 and 9 as left,
							// middle and right.
							if (patternY>1)
							for (int r=1;r<patternY;++r)
							{
								if (patternX==2)
								{
									drawFrame(g, x, y+height*r, 7, false);
									drawFrame(g, x+width, y+height*r, 9, false);
								}
								else
								if (patternX>=3)
								{
									drawFrame(g, x, y+height*r, 7, false);
									drawFrame(g, x+width*(patternX-1), y+height*r, 9, false);
									for (int i=1;i<patternX-1;++i)
										drawFrame(g, x+width*i, y+height*r, 8, false);
								}
								
							}
						}
						else
							drawFrame(g, x, y, 0, false);
					}
					
					// Repeats frame 0 over a patternX by patternY grid with no caps.
					public final void drawGrid(Graphics g, int x, int y, int patternX, int patternY)
					{
						for (int row=0;row<patternY;++row)
							for (int column=0;column<patternX;++column)
								drawFrame(g, x+width*column, y+height*row, 0, false);
					}
				};
				// Field widths are 10, 10, 10, 10, 4, 1 and 9 bits, read in this order.
				sprite.imageIndex=(short)containerIndex;
				sprite.srcX=(short)reader.readBits(10);
				sprite.srcY=(short)reader.readBits(10);
				sprite.width=(short)reader.readBits(10);
				sprite.height=(short)reader.readBits(10);
				sprite.frameCount=(short)reader.readBits(4);
				// The id matches the Hashtable key, so getSprite(sprite.id) returns this sprite.
				sprite.id=(short)spriteIndex;
				sprite.flippable=reader.readBits(1)>0;
				// Nine bits cap the delay at 511; zero leaves the sprite static.
				sprite.frameDelay=reader.readBits(9);
				sprites.put(new Integer(spriteIndex),sprite);
				spriteIndex++;
			}
		}
		// Read the object field layout
		readFieldTable(reader);
		readTypeTable(reader);
		readLevelTable(reader);
		in.close();
	}
	
	private static void readLevelTable(BitReader reader) throws IOException
	{
		// Up to 63 levels; 18-bit offsets reach bit 262143 of the resource.
		int levelCount=reader.readBits(6);
		levelOffsets=new int[levelCount];
		
		for (int i=0;i<levelCount;++i)
			levelOffsets[i]=reader.readBits(18);
	}
	
	private static void readFieldTable(BitReader reader) throws IOException
	{
		rowCount=reader.readBits(4);
		fieldCodes=new int[rowCount][];
		for (int row=0;row<rowCount;++row)
		{
			int fieldCount=reader.readBits(3);
			fieldCodes[row]=new int[fieldCount];
			for (int field=0;field<fieldCount;++field)
			{
				int operator=reader.readBits(2);
				int value=reader.readBits(5);
				// Operator 2 marks a string; 0 gives +value, an unsigned width; 1 or 3 give
				// -value, a signed width. Operator 0 with value 0 also yields 0 and is read as a
				// string.
				fieldCodes[row][field]=(operator==2)?0:(operator==0?1:-1)*value;
			}
		}
		
	}
	
	private static void readTypeTable(BitReader reader) throws IOException
	{
		// For each type there is one allow bit per row, followed by a 7-bit sprite index.
		// getSprite returns null for an unknown index.
		final int typeCount = reader.readBits(7);
		// Sized by rowCount, so readFieldTable must already have run.
		rowAllowed = new boolean[typeCount][rowCount];
		typeSprites = new Sprite[typeCount];
		
		for (int i=0;i<typeCount;++i)
		{
			for (int j=0;j<rowCount;++j)
			{
				rowAllowed[i][j] = reader.readBits(1)!=0;
			}
			// Resolved through getSprite, so a type whose index matches no sprite gets null and
			// its objects carry no sprite.
			typeSprites[i] = getSprite(reader.readBits(7));
		}
	}
	
	/////////////////////////////////////////////
	//  BOUND DATA LOADING  ////////////////////
	/////////////////////////////////////////////
    public static SpriteMap loadLevel(int index) throws IOException
    {   
    	// Each call opens a fresh stream because levelOffsets count bits from the start of the
    	// resource; an index past the level count throws before any read.
    	DataInputStream in=new DataInputStream(instance.getClass().getResourceAsStream("/data"));
    	BitReader reader=new BitReader(in);
    	try
    	{
    		reader.skipBits(levelOffsets[index]);
    		return readLevel(reader);
    	}
    	finally
    	{
    		// The stream is closed on every path, including decode errors.
    		in.close();
    	}
    }
	
    /**
     * Level strings; an object's string field stores its slot index here instead of the text.
     */
    public static String[] textTable;
    
	private static SpriteMap readLevel(BitReader reader) throws IOException
	{
		int strIndex=0;
		// Sizes and positions are stored in whole units and scaled by 1000, so a stored width of
		// 12 becomes 12000.
		int layerCount=reader.readBits(5);
		final SpriteMap target=new SpriteMap(layerCount);
		final MapObject[][] data=new MapObject[layerCount][];
		target.splitLayer=reader.readBits(5);
		target.width=  1000*reader.readBits(16);
		target.height= 1000*reader.readBits(16);
		for (int layerIndex=0;layerIndex<layerCount;++layerIndex)
		{
			target.parallaxX[layerIndex]=reader.readSignedBits(8);
			target.parallaxY[layerIndex]=reader.readSignedBits(8);
			int objectCount=reader.readBits(8);
			data[layerIndex]=new MapObject[objectCount];
			for (int objectIndex=0;objectIndex<objectCount;++objectIndex)
			{
				MapObject entity=new MapObject();
				entity.layer=layerIndex;
				// The type is 6 bits, so only types 0 to 63 can be placed even though the type
				// table allows up to 127.
				int type=reader.readBits(6);
				entity.type=type;
				entity.posX=1000*reader.readSignedBits(14);
				entity.posY=1000*reader.readSignedBits(14);
				entity.sprite=typeSprites[type];
				
				if (entity.sprite!=null)
				{
					// Collects each image container the level uses once, for refreshImages.
					Integer imageKey=new Integer(entity.sprite.imageIndex);
					if (!target.imageIds.contains(imageKey))
					target.imageIds.addElement(imageKey);
				}
				
				//Extract field data
				entity.animationData=new int[rowCount][];
				for (int i=0;i<rowCount;++i)
					if (rowAllowed[type][i])
					{
						int length=fieldCodes[i].length;
						entity.animationData[i]=new int[length];
						for (int j=0;j<length;++j)
						{
							int code=fieldCodes[i][j];
							if (code==0)
							{
								// The field records the slot and the string goes to textTable;
								// strIndex starts at 0 for each level and textTable has five
								// slots.
								entity.animationData[i][j]=strIndex; 
								textTable[strIndex]=reader.readString();
								++strIndex;
							}
							else
							{
								boolean signed=false;
								// A negative code means a signed value of that many bits.
								if (code<0)
									{code*=-1; signed=true;}

								entity.animationData[i][j]=signed ?
								reader.readSignedBits(code)	: reader.readBits(code);
							}
						}
					}
					
				data[layerIndex][objectIndex]=entity;
				// Called only after the object's position, sprite and fields are all set.
				Actor.prepareMovement(entity);
			}
			
		}
		// The grid is handed over once every layer is decoded.
		target.setGrid(data);
		return target;
	}
	
	
	/**
	 * Appends elements of source missing from appendTo, keeping order; each contains is a linear
	 * scan.
	 */
	public static void mergeIntegers(Vector appendTo, Vector source)
	{
		Enumeration keys = source.elements();
		Integer key;
		while (keys.hasMoreElements())
		{
			key=(Integer)keys.nextElement();
			if (!appendTo.contains(key))
			appendTo.addElement(key);
		}
	}
	
	//////////////////////////////
	//  Image Handling          //
	//////////////////////////////

	public static void refreshImages(Vector imageIds) throws IllegalArgumentException, IOException
	{
		// Unload unreferenced images
		for (int i=0;i<images.length;++i)
		{
			//If image is not used in level, unload it
			if (imageIds.contains(new Integer(i))==false&&images[i]!=null)
			{
				// Unused images are released before any load so memory is freed first; the gc call
				// below runs between the two passes.
				images[i]=null;
			}
		}
		
		//Load new images
		System.gc();
		// Loads every listed container that is not yet present.
		for (int i=0;i<images.length;++i)
		{
			//If image is used in level, but not loaded, load it
			if (imageIds.contains(new Integer(i)))
			{
				if (images[i]==null)
				{
					loadImage(i);
				}
				images[i].getWidth();
				images[i].getHeight();
			}
		}
		System.gc();
	}
	
	/**
	 * The clip trims the last partial tile on each edge. Afterwards the clip becomes a fixed 1000
	 * by 1000 area at the origin, not any clip the caller had.
	 */
	private static void drawTiledRegion(Graphics g, Sprite tile, int x1, int y1, int x2, int y2)
	{
		g.setClip(x1, y1, x2-x1, y2-y1);
		for(int x=x1;x<x2;x+=tile.width)
			for(int y=y1;y<y2;y+=tile.height)
				tile.drawFrame(g, x, y, 0, false);
		g.setClip(0, 0, 1000, 1000);
	}
	
	static Image[] getImages()
	{
		return images;
	}
	
	/**
	 * The index must lie in 0 to imageCount-1; container 3 loads "/3.png". A failed creation is
	 * swallowed and leaves the slot null, so a later drawFrame tries again.
	 */
	public static void loadImage(int index) throws IllegalArgumentException,IOException
	{
		// Make sure index is within bounds
		if (index<0||index>=imageCount)
		throw new IllegalArgumentException("Container name out of bounds");
		
		// Load image into pool if not present
		if (images[index]==null)
		{
			String filename="/"+index+".png";
			try
            {
				images[index]=Image.createImage(filename);
            }
            catch (Exception e)
            {
            }
		}
	}
	
	/**
	 * Returns null for an id that was never loaded.
	 */
	public static Sprite getSprite(int index)
	{
		return (Sprite)sprites.get(new Integer(index));
	}
	
	/**
	 * Advances every animated sprite once per call; static sprites (delay 0) are skipped.
	 */
	public static void updateSprites(int timeElapsed)
	{
		Enumeration spriteEnumeration=sprites.elements();
		while (spriteEnumeration.hasMoreElements())
		{
			Sprite currentSprite=(Sprite)spriteEnumeration.nextElement();
			if (currentSprite.frameDelay>0)
			currentSprite.advance(timeElapsed);
        }
	}
	
	//////////////////////////////////////
	//  Input Handling                  //
	//////////////////////////////////////

	public static int mapKey(int input,Canvas cnv)
	{
		// Stays 0 when getGameAction throws, and 0 is returned for keys matched by no later rule.
		int output=0;

		String ntype=null;
		try
		{
			output=cnv.getGameAction(input);
			ntype=cnv.getKeyName(input).toLowerCase();
		}
		catch  (Exception e){/*Use default strategy*/}

		
		// Key names containing "soft" take priority. Left or 1 returns KEY_LEFT_SOFT, and right or 2
		// returns KEY_RIGHT_SOFT.
		if (ntype!=null && ntype.indexOf("soft")>=0)
		{
			if (ntype.indexOf("1")>=0||ntype.indexOf("left")>=0)
				return KEY_LEFT_SOFT;

			if (ntype.indexOf("2")>=0||ntype.indexOf("right")>=0)
				return KEY_RIGHT_SOFT;
		}
		
		// Direction actions reported by the device win over the numeric key table below.
		if (output==Canvas.LEFT||output==Canvas.RIGHT||output==Canvas.UP||output==Canvas.DOWN)
			return output;

		// Disambiguate keys undefined by J2ME spec which might be assigned actions
		if (input==-6) return KEY_LEFT_SOFT;
		if (input==-7) return KEY_RIGHT_SOFT;
		
		switch (input)
		{
			case -22:
			case -21:
			case -11:
			case -10:
			case -7:
			case -6:
				return KEY_RIGHT_SOFT;
			// Keys 1 and 3 return their character codes (49 and 51) unchanged; 2, 4, 5, 6 and 8
			// become UP, LEFT, FIRE, RIGHT and DOWN.
			case '1':return input;
			case '2':return Canvas.UP;
			case '3':return input;
			case '4':return Canvas.LEFT;
			case '5':return Canvas.FIRE;
			case '6':return Canvas.RIGHT;
			case '8':return Canvas.DOWN;
			default:
				if (output==Canvas.FIRE) return Canvas.FIRE;
				switch (input)
				{
					// -5 maps to KEY_LEFT_SOFT only when the device does not already report it as
					// FIRE.
					case -5:
						return KEY_LEFT_SOFT;
					default:
						return output;
				}
		}
	}

	////////////////////////////////////////////////////////////
	//   Dialog sub engine
	////////////////////////////////////////////////////////////
	
	
	public static void showDialog(String summary, Sprite icon,
			int x, int y, int width, int height, boolean centered, int duration, Sprite dialogButton, Sprite dialogBorder)
	{
		// A duration of zero or less keeps the dialog until hideDialog and shows the paging
		// buttons; a positive duration closes it automatically.
		dialogActive=true;
		dialogDuration=duration;
		dialogText=summary;
		dialogElapsed=0;
		dialogIcon = icon;
		dialogX=x;dialogY=y;dialogWidth=width;dialogHeight=height;
		dialogCentered=centered;
		dialogPressCount=0;
		GameEngine.dialogButton=dialogButton;
		GameEngine.dialogBorder=dialogBorder;
	}
	
	/**
	 * Returns true while the dialog is shown and drawn this tick, false when inactive or on the
	 * tick where elapsed time first exceeds the duration.
	 */
	public static boolean tickDialog(Graphics g,int elapsed)
	{
		dialogElapsed+=elapsed;
		if (dialogActive)
		{
			if (dialogDuration>0&&dialogElapsed>dialogDuration)
			{
				hideDialog();
				return false;
			}
			
			drawDialog(g);
		}
		else
			return false;
		
		return true;
	}
	
	public static boolean isDialogActive()
	{
		return dialogActive;
	}

	public static void hideDialog()
	{
		dialogActive=false;
		dialogIcon=null;
		dialogText=null;
	}
	
	/**
	 * Only pages forward when the last draw overflowed, so paging cannot move past the text's end.
	 */
	public static void incrementPress()
	{
		if (dialogTextOverflow) ++dialogPressCount;
	}
	
	public static void decrementPress()
	{
		// Never goes below zero, the first page.
		if (dialogPressCount>0) --dialogPressCount;
	}
	
	private static void drawDialog(Graphics g)
	{
		// Colour 0 gives the frame a black outline; with no fill sprite the inside is painted
		// white.
		drawFrame(g,dialogX,dialogY,dialogWidth,dialogHeight,dialogBorder,null,0);
		
		// With padding 2, text starts 6 in from the frame edge. In a centred dialog the icon
		// sits above the text. Otherwise the icon sits to the left of the text.
		int messageX=3*padding;
		int messageY=3*padding;
		
		if (dialogIcon!=null)
		{
			if (dialogCentered)
			{
				dialogIcon.drawFrame(g,dialogX+
						(dialogWidth-dialogIcon.width)/2
						,dialogY+3,0,false);
				messageY+=dialogIcon.height;
			}
			else
			{
				dialogIcon.drawFrame(g,dialogX+3,dialogY+5,0,false);
				messageX+=dialogIcon.width;
			}
		}
		
		// The text box is inset on both sides and by three offsets vertically: a 120-wide dialog
		// with no icon gives a 108-wide text area.
		boolean overflow=drawWrappedText(g,dialogText,font,dialogX+messageX,dialogY+messageY,
				(dialogWidth-2*messageX),(dialogHeight-3*messageY),dialogPressCount,
				1,dialogCentered);
		
		if (dialogDuration<=0&&dialogButton!=null)
		{
			// Frame choices show paging state: the left button switches from frame 2 to 0 once
			// paged forward, the right from frame 3 to 1 while more text remains.
			dialogButton.drawFrame(g,dialogX+dialogWidth-2*dialogButton.width-11,dialogY+dialogHeight-dialogButton.height-6,2-(dialogPressCount>0?2:0),false);
			dialogButton.drawFrame(g,dialogX+dialogWidth-dialogButton.width-9,dialogY+dialogHeight-dialogButton.height-6,3-(overflow?2:0),false);
		}
		
		// Stored after drawing, so the next incrementPress uses this frame's result.
		dialogTextOverflow=overflow;
	}
	
	/**
	 * Decor frames 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners. xe
	 * and ye are the inner edges of the left and top corners, xw and yh the outer edges of the
	 * right and bottom ones. For a 100-wide frame with 8-wide corners at x, xe is x+8 and xw is
	 * x+92.
	 */
	public static void drawFrame(Graphics g,int frameX,int frameY,int frameWidth,int frameHeight,
			Sprite decor,Sprite fill,int color)
	{
		// Corners are drawn from the decor sprite, the edges are tiled with fill or painted white
		final short decorWidth  = decor.width;
		final short decorHeight = decor.height;
		final int   xe          = frameX+decorWidth;
		final int   ye          = frameY+decorHeight;
		final int   xw          = frameX+frameWidth-decorWidth;
		final int   yh          = frameY+frameHeight-decorHeight;
		
		decor.drawFrame(g, frameX, frameY, 0, false);
		decor.drawFrame(g, xw, frameY, 1, false);
		decor.drawFrame(g, frameX, yh, 2, false);
		decor.drawFrame(g, xw, yh, 3, false);
		if (fill!=null)
		{
			// A full-height band between the corners, then left and right strips between the top
			// and bottom corners.
			drawTiledRegion(g, fill, xe, frameY, xw, yh+decorHeight);
			drawTiledRegion(g, fill, frameX, ye, frameX+decorWidth, yh);
			drawTiledRegion(g, fill, xw, ye, xw+decorWidth, yh);
		}
		else
		{
			g.setColor(0xffffff);
			g.fillRect(xe, frameY, xw-xe, frameHeight);
			g.fillRect(frameX, ye, decorWidth, yh-ye);
			g.fillRect(xw, ye, decorWidth, yh-ye);
		}
		
		// -1 skips the outline; otherwise the right and bottom edges are drawn two pixels thick.
		if (color!=-1)
		{
			g.setColor(color);
			g.drawLine(frameX+decorWidth, frameY, frameX+frameWidth-decorWidth, frameY);
			g.drawLine(frameX, frameY+decorHeight, frameX, frameY+frameHeight-decorHeight);
			g.drawLine(frameX+frameWidth-2, frameY+decorHeight, frameX+frameWidth-2, frameY+frameHeight-decorHeight);
			g.drawLine(frameX+frameWidth-1, frameY+decorHeight, frameX+frameWidth-1, frameY+frameHeight-decorHeight);
			g.drawLine(frameX+decorWidth, frameY+frameHeight-2, frameX+frameWidth-decorWidth, frameY+frameHeight-2);
			g.drawLine(frameX+decorWidth, frameY+frameHeight-1, frameX+frameWidth-decorWidth, frameY+frameHeight-1);
		}
	}
	
	/**
	 * Returns true once the next line would not fit in height, which the dialog treats as more
	 * text to page. The first skipLines lines are laid out but not drawn, and wrapping breaks
	 * after the last space or character above 255. With width 3 and one-unit characters, "AB CD"
	 * becomes "AB " and "CD", while "ABCDE", with no break point, is cut as "AB" and "CDE".
	 */
	public static boolean drawWrappedText(Graphics g, String text, BitmapFont font, int x, int y, int width, int height, int skipLines, int color, boolean centered)
	{
		final int lineHeight = font.lineHeight;
		
		// [0]: lines drawn, [1]: lines passed
		int[] lineCountRef={0,0};
		int[] lineWidthRef={0,0};
		int lineWidthLimit=0;
		int lineStartIndex=0,lineEndIndexBeforeMove=0;
		
		int characterIndex=0;
		for(;characterIndex<text.length();++characterIndex)
		{
			int characterWidth;
			char character;
			
			if (true)
			{
				character=text.charAt(characterIndex);
				characterWidth=font.charAdvance(character);
				
				if (character=='\n')
				{
					// An empty line only moves the drawing position down one line.
					if (lineStartIndex==characterIndex)
					{
						if (lineCountRef[1]>=skipLines)
						++lineCountRef[0];
					}
					else if (lineCountRef[1]>=skipLines)
					{
						/* Line break; flush line to screen and start a new one */
						font.drawString(g,
								text.substring(lineStartIndex,characterIndex),
								x+(centered?(width/2):0),
								y+lineHeight*lineCountRef[0],
								color,
								Graphics.TOP | (centered?Graphics.HCENTER:Graphics.LEFT));
						++lineCountRef[0];
					}
					++lineCountRef[1];
					lineStartIndex=characterIndex +1;
					lineWidthRef[0]=0;
				}
				else if ((lineWidthRef[0]+characterWidth)>width)
				{
					/* Line is full; flush line to screen and start a new one */
					if (lineWidthLimit==lineEndIndexBeforeMove)
					lineWidthLimit=characterIndex-1;
					lineEndIndexBeforeMove=lineWidthLimit;
					
					if (lineCountRef[1]>=skipLines)
					{
					font.drawString(g,
							text.substring(lineStartIndex,lineWidthLimit),
							x+(centered?(width/2):0),
							y+lineHeight*lineCountRef[0],
							color,
							Graphics.TOP | (centered?Graphics.HCENTER:Graphics.LEFT));
					++lineCountRef[0];
					}
					++lineCountRef[1];
					// Scanning resumes at the break point, so the words after it start the next
					// line.
					lineStartIndex=
						characterIndex=lineWidthLimit;
					lineWidthRef[0]=0;
				}
				
				if (character>255||character==' ')
				   lineWidthLimit=characterIndex+1;
				
				/* Check height, exit if number of lines exceed height */
				if (lineHeight*(lineCountRef[0]+1)>height) return true;
			}
			
			lineWidthRef[0]+=characterWidth;
		}
		
		/* Flush the rest of the line */
		if (characterIndex>lineStartIndex&&lineCountRef[1]>=skipLines)
			font.drawString(g,
					text.substring(lineStartIndex,characterIndex),
					x+(centered?(width/2):0),
					y+lineHeight*lineCountRef[0],
					color,
					Graphics.TOP | (centered?Graphics.HCENTER:Graphics.LEFT));
			
		return false;
	}
	
	///////////////////////////////////////////////////////////
	/////////////////// MIDI /////////////////////////////////
	//////////////////////////////////////////////////////////
	
	public static synchronized void playMusic(int index)
	{	
		// Loads "/index.mid" and replaces any previous player, but does not start it; startMusic
		// must follow. Failures are ignored and leave no player, and currentTrack changes only on
		// success.
		if (!musicEnabled) return;
		try
        {
			if (player!=null) 
			{
				player.close();
				player=null;
				System.gc();
			}
	        player=Manager.createPlayer(
	        		instance.getClass().getResourceAsStream("/"+index+".mid"),
	        		"audio/midi");
	        player.addPlayerListener(instance);
	        currentTrack=index;
        }
        catch (IOException e)
        {
        }
        catch (MediaException e)
        {
        } catch (Exception e)
        {
        	
        }
		
	}
	
	public static void stopMusic()
	{
		if (musicEnabled&&player!=null)
		try
        {
	        // The player is kept, so startMusic can play it again.
	        player.stop();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	public static boolean isMusicEnabled()
	{
		return musicEnabled;
	}
	
	public static synchronized void setMusicEnabled(boolean value)
	{
		musicEnabled=value;
		// Disabling stops and releases the player; enabling starts nothing by itself.
		if (!musicEnabled && player!=null)
		{
			try
	        {
		        player.stop();
	        }
	        catch (MediaException e)
	        {
		        e.printStackTrace();
	        }
			player.close();
			player=null;
		}
	}
	
	public static void startMusic(int state)
	{
		if (!musicEnabled) return;
		musicState=state;
		try
        {
			if (player!=null)
			{
		        player.prefetch();
		        // State 2 loops forever (-1); otherwise the track plays once and ends with
		        // END_OF_MEDIA.
		        player.setLoopCount(state==2?-1:1);
		        VolumeControl controller=(VolumeControl)player.getControl("VolumeControl");
		        if (controller!=null)
		        	controller.setLevel(50);
		        player.start();
			}
        }
        catch (MediaException e)
        {
        }
		 catch (Exception ex)
		 {
			 
		 }
	}
	
	public static void playRandomTrack()
	{
		if (!musicEnabled) return;
		if (random==null)
	    { random = new Random(); }

		// Candidates are 0, 2, 4 and 5, minus the current track, so at least three remain and the
		// loop ends.
		int track;
		// Pick a track other than the current one, skipping tracks 1 and 3
		while ((track=(Math.abs(random.nextInt())%6))==currentTrack || track==1 || track==3)
		{
		}
	    playMusic(track);
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		//Listen for music ended
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			// Only state 1 chains to the next track.
			switch (musicState)
			{
			// Runs on the player's event thread; playMusic is synchronized against the menu's
			// setMusicEnabled.
			case 1: playRandomTrack();
					startMusic(1);
			}
		}
	}

	////////////////////////////////////
	//    Menu handling
	////////////////////////////////////
	
	public static void setMenu(OptionMenu menu)
	{
		GameEngine.menu=menu;
	}
	
	public static void vibrate(int duration)
	{
		// display must be set before this is called.
		if (vibrationEnabled ) display.vibrate(duration);
	}
	
	public static void updateMenuLabels()
	{
		final String music = "ZBYK: "+(isMusicEnabled() ?"DA":"HET");
		final String vibrate = "BUFPASVR: "+(vibrationEnabled?"DA":"HET");
		
		// Menu items 0 and 1 hold the music and vibration labels, matching the cases in
		// handleMenuSelection.
		menu.setItem(0, music);
		menu.setItem(1, vibrate);
	}
	
	public static void handleMenuSelection(int action)
	{
		// -1 means no item was chosen; any other result refreshes the labels, even when it matches
		// neither toggle.
		int o=menu.moveSelection(action);
		if (o!=-1) 
		{
			switch (o)
			{
		    	case 0:
		    		setMusicEnabled(!isMusicEnabled());
		    		break;
		    	case 1:
		    		vibrationEnabled=!vibrationEnabled;
		    		break;
			}
			updateMenuLabels();
		}
	}
}
