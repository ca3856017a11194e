package selrarel.oddnose;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import selrarel.Actor;
import selrarel.GameEngine;
import selrarel.MapObject;
import selrarel.OptionMenu;
import selrarel.Sprite;
import selrarel.SpriteMap;

/**
 * Play screen for one level at a time. Level loading runs on a separate thread through run(), and
 * the loading flag keeps the game loop, painting and keys away until it finishes.
 */
public final class GameScreen extends Actor implements Runnable {
	int screenWidth, screenHeight, cameraX, cameraY;

	EffectNode effects;

	private Sprite bodySprite, headSprite, blastSprite;
	private Sprite[] wheelSprites;
	private Sprite fadeSprite;

	Random random;

	/**
	 * Starts true so keyPressed ignores input until resetLevel() places the player.
	 */
	private boolean dead = true;
	private int deadTicks;

	private Sprite shieldSprite, flameSprite, score10Sprite;
	private Sprite[] digitSprites;
	private Sprite levelLabel, livesIcon, livesSeparator;

	Vector loadedIds;

	private Sprite rightArrow, leftArrow;
	private OptionMenu menu;
	private boolean menuOpen, gameOverOpen;

	private Sprite dialogCorners, dialogButtons, boxFill, boxCorners, score20Sprite, score35Sprite, gameOverSprite, bossSprite, shotSprite, shotHitSprite;

	boolean playerDrawn;
	int viewX, viewY;

	public static SpriteMap background;
	SpriteMap level;

	int fadeInTimer = 0, flashTimer = 0, flashType;

	public boolean backgroundDrawn;
	boolean menuRequested = false, exitRequested = false;

	private int ballState = 0;
	private int bodyFrame, animFrame2;
	private boolean facingRight;

	/**
	 * bodyYOffsets is indexed by bodyFrame 0..9 (walk frames 0-7, 8 standing, 9 airborne).
	 * bodyXOffsets is indexed by the boost frames 0..2.
	 */
	private final int[] bodyYOffsets = { -20, -19, -15, -17, -20, -19, -16, -18, -19, -20 }, bodyXOffsets = { -4, 7, 14 };
	/**
	 * Hitbox offsets {left, top, right, bottom} from the player origin, in thousandths of a pixel.
	 */
	private final int[] basicRect = { 5000, -15000, 18000, 30000 };
	/**
	 * Hitbox offsets used while boosting, one per bodyFrame 0..2.
	 */
	private final int[][] stateRects = { { 0, -15000, 48000, 35000 }, { 0, -15000, 67000, 51000 }, { 15000, 0, 64000, 61000 } };

	// positions are kept in thousandths of a pixel
	int targetX, targetY, lowestY;
	private int[] hitbox = new int[4];
	int bodyRight, bodyBottom;

	private boolean bossLevel = false;

	int livesTimer = 0, scoreTimer = 0, hintTimer = 0;

	MapObject carried;

	private boolean crouching;

	Vector projectiles;

	boolean leftHeld, rightHeld, downHeld, upHeld;

	int velocityY, velocityX;

	boolean attached;

	private int boostTimer, mountTimer;
	private boolean loading;
	private Sprite ballSprite;

	boolean swingingBack = false;
	int swingSpeed;
	int swingAngle = -5000;

	boolean dropRight = false;
	/**
	 * Alternate drop points for balls on the boss level: 300 px, 560 px and 200 px high.
	 */
	int spawnXLeft = 300000, spawnXRight = 560000, spawnY = 200000;

	private int bossPhase, phaseTimer;

	MapObject boss, bossRail;

	private boolean bossFacingRight;
	private int targetShotX, targetShotY, shotDX, shotDY;
	private boolean shotActive = false, bossReady = false;
	private int aimTimer, finaleTimer, finaleSpawnTimer, hitsRemaining, finaleStep;

	int bossTimer;

	private int blinkTimer;
	private boolean blinkOn = false;
	private int animCounter, animCounter2, carriedLayer;

	private boolean backToMenu = false;
	private boolean exitChosen = false;

	private int savedScore;
	private int savedLives;
	private int savedLevel;
	/**
	 * -1 means no level has been reached yet.
	 */
	private int bestLevel = -1;

	/**
	 * Always returns true. While loading, a menu or a dialog is open, the world is frozen. A
	 * running fade-in or flash also suspends the update below.
	 */
	public final boolean update(int msSinceUpdate) {
		if (loading || menuOpen || gameOverOpen || GameEngine.isDialogActive()) {
			return true;
		}

		if (fadeInTimer > 0) {
			fadeInTimer -= msSinceUpdate;
		} else if (flashTimer > 0) {
			flashTimer -= msSinceUpdate;

			// Flash types: 0 loads the next level, 1 reloads this level, 3 exits the game, and 2 and
			// 4 go back to the menu.
			if (flashTimer <= 0) {
				switch (flashType) {
				case 0:
					loadLevel(levelNumber + 1);
					break;
				case 1:
					loadLevel(levelNumber);
					break;
				case 2:
					backToMenu = true;
					break;
				case 3:
					exitChosen = true;
					break;
				case 4:
					backToMenu = true;
					break;
				}
			}
		} else {
			// Order matters: physics uses this tick's timers, objects see the new player position,
			// and the camera follows last.
			GameEngine.updateSprites(msSinceUpdate);
			tick(msSinceUpdate);
			updatePhysics(msSinceUpdate);
			updateObjects(msSinceUpdate);
			effects.update(msSinceUpdate);
			updateCamera(msSinceUpdate, false);
		}

		return true;
	}

	public final void paint(Graphics g) {
		if (backToMenu || exitChosen) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}

		if (loading) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			GameEngine.font.drawString(g, "ZAJPYZKA...", screenWidth / 2, screenHeight / 2, 0, 3);
			return;
		}

		backgroundDrawn = false;
		playerDrawn = false;

		viewX = cameraX;
		viewY = cameraY;

		int minY = viewY + screenHeight - 250;
		// The last argument is the vertical offset in pixels between the bottom-aligned maps. For
		// example, a 600000 level and a 400000 background give 200.
		background.draw(g, viewX, viewY, minY, (level.height - background.height) / 1000);
		level.draw(g, viewX, viewY, minY, 0);

		drawHud(g);

		// 10 is passed to drawTiled when no transition runs. A flash counts it down (flashTimer
		// 350 gives 3), and the fade-in counts it up (300 left gives 7).
		int frame = 10;

		if (flashTimer > 0) {
			frame = flashTimer / 100;
		} else if (fadeInTimer > 0) {
			frame = 10 - fadeInTimer / 100;
		}

		if (gameEnded && deadTicks > 2000) {
			gameOverSprite.draw(g, screenWidth / 2, screenHeight / 2);
		}

		GameEngine.drawTiled(g, frame, fadeSprite);

		if (exitRequested || menuRequested) {
			int lineHeight = GameEngine.font.lineHeight;
			int boxWidth = GameEngine.font.stringWidth("BV YBEPEHV?");
			GameEngine.drawFrame(g, (screenWidth - boxWidth) / 2 - lineHeight, (screenHeight / 2) - lineHeight, boxWidth + lineHeight * 2, lineHeight * 2, boxCorners, boxFill, -1);
			GameEngine.font.drawString(g, "BV YBEPEHV?", screenWidth / 2, screenHeight / 2, 0, 3);
		} else if (menuOpen) {
			menu.paint(g, GameEngine.font, screenWidth / 2, screenHeight / 2, false);
		} else if (gameOverOpen) {
			int boxWidth = menu.getTotalWidth(GameEngine.font);
			// Adds a 20% margin, so a 100 px wide menu gets a 120 px box.
			boxWidth += boxWidth / 5;

			int boxHeight = menu.getTotalHeight(GameEngine.font);
			boxHeight += boxHeight / 5;

			GameEngine.menu.setBox(boxWidth, boxHeight);
			GameEngine.menu.setBackground(boxCorners, boxFill);
			GameEngine.menu.paint(g, GameEngine.font, screenWidth / 2, screenHeight / 2, false);
		}
	}

	/**
	 * Skipped once gameEnded is set, which happens on game over and at the end of the boss level.
	 */
	private void drawHud(Graphics g) {
		if (gameEnded) {
			return;
		}

		int yTop, xRight;

		if (scoreTimer > 0) {
			xRight = screenWidth - 10;
			// Slides with the timer: yTop = timer*h/700 - h, capped at 10. With h = 20, the item
			// sits at 10 until the timer falls below 1050, then rises out of view and reaches -20
			// at 0.
			yTop = scoreTimer * livesIcon.height / 700 - livesIcon.height;

			if (yTop > 10) {
				yTop = 10;
			}

			drawNumber(g, xRight, yTop, score);
		}

		if (livesTimer > 0) {
			xRight = 5;
			yTop = livesTimer * livesIcon.height / 700 - livesIcon.height;

			if (yTop > 10) {
				yTop = 10;
			}

			// digitSprites holds only 0..9. Negative lives after the last death show as 0.
			int digit = lives;

			if (digit < 0) {
				digit = 0;
			}

			livesIcon.drawFrame(g, xRight, yTop - 5, 0, false);
			xRight += livesIcon.width + 3;
			livesSeparator.drawFrame(g, xRight, yTop + 4, 0, false);
			xRight += livesSeparator.width + 2;

			digitSprites[digit].drawFrame(g, xRight, yTop, 0, false);
		}

		if (hintTimer > 0 && !bossLevel) {
			drawLevelLabel(g);
		}
	}

	/**
	 * Right-aligned at rightX, drawing the lowest digit first with a 1 px gap before each digit. 0
	 * needs its own branch because the loop draws nothing for it, and negative values draw
	 * nothing.
	 */
	private void drawNumber(Graphics g, int rightX, int yTop, int value) {
		int drawX = rightX + 1;

		if (value == 0) {
			digitSprites[0].drawFrame(g, drawX - digitSprites[0].width, yTop, 0, false);
			return;
		}

		int number = value;

		while (number > 0) {
			int digit = number % 10;
			number /= 10;
			drawX -= 1 + digitSprites[digit].width;
			digitSprites[digit].drawFrame(g, drawX, yTop, 0, false);
		}
	}

	/**
	 * Must match drawNumber's width, including the 1 px per digit, or the level label will not
	 * centre.
	 */
	private int digitsWidth(int value) {
		if (value == 0) {
			return digitSprites[0].width;
		}

		int width = 0;
		int number = value;

		while (number > 0) {
			int digit = number % 10;
			number /= 10;
			width += 1 + digitSprites[digit].width;
		}

		return width;
	}

	/**
	 * Centres the label, a 3 px gap and the level number as one block at
	 * a quarter of the screen height.
	 */
	private void drawLevelLabel(Graphics g) {
		int textWidth = digitsWidth(levelNumber);
		int totalWidth = levelLabel.width + 3 + textWidth;
		int y = screenHeight / 4 + 1;
		levelLabel.drawFrame(g, (screenWidth - totalWidth) / 2, y, 0, false);
		drawNumber(g, (screenWidth + totalWidth) / 2, y - 1, levelNumber);
	}

	private void drawBoss(Graphics g) {
		int x = boss.posX / 1000 - viewX;
		int y = boss.posY / 1000 - viewY;

		bossSprite.drawFrame(g, x, y, 0, bossFacingRight);

		int shotX = targetShotX / 1000 - viewX;
		int shotY = targetShotY / 1000 - viewY;

		if (bossFacingRight) {
			shotX -= shotSprite.width;
		}

		if (shotActive) {
			if (shotDY > 0) {
				shotHitSprite.drawFrame(g, shotX, shotY, 0, !bossFacingRight);
			} else {
				shotSprite.drawFrame(g, shotX, shotY, 0, bossFacingRight);
			}
		}
	}

	private void drawPlayer(Graphics g) {
		if (dead) {
			return;
		}

		// Positions are stored in thousandths, so divide by 1000 before subtracting the view.
		int drawX = targetX / 1000 - viewX;
		int drawY = targetY / 1000 - viewY;
		int frame = ballState;

		if (mountTimer <= 0) {
			if (blinkOn) {
				frame++;
			}
		}

		if (mountTimer > 0) {
			frame = ballState == 2 ? 5 : 4;
			if (facingRight) {
				shieldSprite.drawFrame(g, drawX - shieldSprite.width + 4, drawY + 23 + bodyYOffsets[bodyFrame], animFrame2, true);
			} else {
				shieldSprite.drawFrame(g, drawX + bodySprite.width - 4, drawY + 23 + bodyYOffsets[bodyFrame], animFrame2, false);
			}
		}

		if (boostTimer > 0) {
			// The head moves with the boost frame: on the left edge plus the offset, or mirrored
			// from the wheel's right edge when facing right.
			int headX = facingRight ? drawX + wheelSprites[bodyFrame].width - headSprite.width - bodyXOffsets[bodyFrame] : drawX + bodyXOffsets[bodyFrame];

			headSprite.drawFrame(g, headX, drawY + 2 - headSprite.height, frame, facingRight);

			if (bodyFrame == 2) {
				wheelSprites[bodyFrame].drawFrame(g, drawX, drawY, facingRight ? 1 : 0, false);
			} else {
				wheelSprites[bodyFrame].drawFrame(g, drawX, drawY, 0, facingRight);
			}

			if (facingRight) {
				flameSprite.drawFrame(g, drawX - flameSprite.width, drawY + 19, animFrame2, true);
			} else {
				flameSprite.drawFrame(g, drawX + wheelSprites[bodyFrame].width, drawY + 19, animFrame2, false);
			}

			return;
		}

		if (facingRight) {
			headSprite.drawFrame(g, drawX + 19, drawY + bodyYOffsets[bodyFrame], frame, true);
			bodySprite.drawFrame(g, drawX, drawY, bodyFrame, true);
		} else {
			headSprite.drawFrame(g, drawX - 10, drawY + bodyYOffsets[bodyFrame], frame, false);
			bodySprite.drawFrame(g, drawX, drawY, bodyFrame, false);
		}
	}

	private void triggerFlash(int type) {
		flashType = type;
		flashTimer = 1000;
	}

	/**
	 * While dead, only the death timer advances. After the last life the flash comes at 5 s;
	 * otherwise the level reloads after 2 s.
	 */
	private void updatePhysics(int ms) {
		int moveDelta;
		int oldX = targetX, oldY = targetY;

		if (dead) {
			deadTicks += ms;

			if (gameEnded && deadTicks > 5000) {
				triggerFlash(2);
				return;
			}

			if (!gameEnded && deadTicks > 2000) {
				triggerFlash(1);
			}

			return;
		}

		// Bottom before this tick's move. tryGrab lands only when this was at or above the
		// surface, so platforms are landed on from above only.
		lowestY = hitbox[3];

		int gravity;

		// Boost phases count down from 3000000. In the first 1000 ms there is a net upward pull.
		// In the next 1000 ms there is a downward pull. After that, vertical speed is damped and
		// the player bobs 7 px/s, switching direction every 2 s.
		if (boostTimer > 0) {
			gravity = 0;

			if (downHeld) {
				gravity += 50000;
			}

			if (upHeld) {
				gravity -= 25000;
			}

			if (boostTimer > 2999000) {
				gravity -= 50000;
			} else if (boostTimer <= 2998000) {
				// Damping factor (1000 - ms/3)/1000, so a 30 ms tick keeps 99% of the speed.
				velocityY = velocityY * (1000 - ms / 3) / 1000;
				if (boostTimer % 4000 >= 2000) {
					oldY += ms * 7;
				} else {
					oldY -= ms * 7;
				}
			} else {
				gravity += 50000;
			}
		} else {
			gravity = 300000;
		}

		// For example, 300000 * 20 ms / 1000 gives a velocity gain of 6000 in this tick.
		int gravityDelta = gravity * ms / 1000;

		if (!attached || boostTimer > 0) {
			velocityY += gravityDelta;
			// Uses the mid-step velocity (new minus half the gain), which gives the exact distance
			// under constant acceleration.
			oldY += ms * (velocityY - gravityDelta / 2) / 1000;
		}

		if (boostTimer > 0) {
			if (rightHeld) {
				velocityX += 50000 * ms / 1000;
			} else if (leftHeld) {
				velocityX -= 50000 * ms / 1000;
			}

			velocityX = velocityX * (1000 - ms / 3) / 1000;
		} else if (mountTimer > 0) {
			// While mounted, the player runs at a fixed 120 px/s and ignores direction keys.
			velocityX = facingRight ? 120000 : -120000;
		} else if (leftHeld) {
			// Accelerates at 250 px/s² up to 80 px/s. With no key held, it brakes at 600 px/s² to
			// a stop without reversing.
			velocityX -= 250000 * ms / 1000;
			if (velocityX < -80000) {
				velocityX = -80000;
			}
		} else if (rightHeld) {
			velocityX += 250000 * ms / 1000;
			if (velocityX > 80000) {
				velocityX = 80000;
			}
		} else if (velocityX > 0) {
			velocityX -= 600000 * ms / 1000;
			if (velocityX < 0) {
				velocityX = 0;
			}
		} else if (velocityX < 0) {
			velocityX += 600000 * ms / 1000;
			if (velocityX > 0) {
				velocityX = 0;
			}
		}

		moveDelta = oldX + ms * velocityX / 1000;
		setPosition(moveDelta, oldY);

		if (moveDelta < 0) {
			moveDelta = 0;
			// Bounces off the left edge of the level.
			velocityX = -velocityX;
			setPosition(moveDelta, oldY);
		}

		if (bodyRight > level.width) {
			// Shifts the origin so the body's right edge sits exactly on the level width.
			moveDelta = level.width - (bodyRight - moveDelta);
			velocityX = -velocityX;
			setPosition(moveDelta, oldY);
		}

		// Falling past the bottom costs a life after the player is clamped inside the level.
		if (bodyBottom > level.height) {
			oldY = level.height - (bodyBottom - oldY);

			setPosition(moveDelta, oldY);
			killPlayer();
		}

		if (oldY < 0) {
			setPosition(moveDelta, 0);
		}

		// Keeps the player on the carried platform only while it still passes tryGrab; otherwise
		// the player falls.
		if (carried != null) {
			if (!tryGrab(carried, carriedLayer)) {
				attached = false;
				carried = null;
			}
		}

		collideGround();
	}

	/**
	 * Visits objects near the camera (converted to thousandths). Objects of type 0 are solid: if
	 * the player cannot stand on one and overlaps it, the player is pushed out on the side it was
	 * moving toward. Other solids are one-way platforms, checked only while not attached.
	 */
	private void collideGround() {
		MapObject mapObj = level.getFirstNear(cameraX * 1000, cameraY * 1000);

		while (mapObj != null) {
			int z = level.getCurrentLayer();

			if (mapObj.animationData[2] != null || mapObj.animationData[8] != null) {
				if (mapObj.type == 0) {
					if (!tryGrab(mapObj, z) && overlapsHitbox(mapObj)) {
						if (velocityX > 0) {
							setPosition(mapObj.posX - (hitbox[2] - targetX), targetY);
						} else {
							setPosition(mapObj.posX + getSpanX(mapObj) - (hitbox[0] - targetX), targetY);
						}

						// A wall hit while boosting reverses the horizontal speed instead of just
						// stopping.
						if (boostTimer > 0) {
							velocityX = -velocityX;
						}
					}
				} else if (!attached) {
					tryGrab(mapObj, z);
				}
			}

			mapObj = level.next();
		}
	}

	/**
	 * Horizontal look-ahead: facing right puts the player about 10% from the left edge, facing
	 * left about 10% from the right. Wider screens and mounting shift the target a further
	 * 20/20/15 px. The target is clamped to the level; vertically only the bottom limit applies.
	 */
	private void updateCamera(int msSinceUpdate, boolean teleport) {
		int targetCamX = 0;

		if (facingRight) {
			targetCamX = targetX / 1000 - screenWidth / 10;

			if (screenWidth > 176) {
				targetCamX -= 20;
			}

			if (screenWidth > 240) {
				targetCamX -= 20;
			}

			if (mountTimer > 0) {
				targetCamX -= 15;
			}
		} else {
			targetCamX = bodyRight / 1000 - screenWidth * 9 / 10;

			if (screenWidth > 176) {
				targetCamX += 20;
			}

			if (screenWidth > 240) {
				targetCamX += 20;
			}

			if (mountTimer > 0) {
				targetCamX += 15;
			}
		}

		int targetCamY = (targetY + bodyBottom) / 2 / 1000 - screenHeight / 2 - 10;

		if (crouching) {
			// Crouching lowers the view by 30% of the screen.
			targetCamY += screenHeight * 3 / 10;
		}

		int limitY = level.height / 1000 - screenHeight;
		int limitX = level.width / 1000 - screenWidth;

		if (targetCamY > limitY) {
			targetCamY = limitY;
		}

		if (targetCamX > limitX) {
			targetCamX = limitX;
		}

		if (targetCamX < 0) {
			targetCamX = 0;
		}

		if (teleport) {
			cameraX = targetCamX;
		} else {
			if (cameraX > targetCamX) {
				// Moves horizontally at a fixed 150 px/s without passing the target.
				cameraX -= msSinceUpdate * 150 / 1000;

				if (cameraX < targetCamX) {
					cameraX = targetCamX;
				}
			} else if (cameraX < targetCamX) {
				cameraX += msSinceUpdate * 150 / 1000;

				if (cameraX > targetCamX) {
					cameraX = targetCamX;
				}
			}

			// Vertical step grows with the remaining distance. For example, 95 px away, 30 ms,
			// moving down: 30*100/200 = 15 px. Moving up is slower (/1500) unless boosting or on a
			// platform.
			int delta = Math.abs(targetCamY - cameraY) + 5;

			if (cameraY > targetCamY) {
				if (boostTimer > 0 || attached) {
					cameraY -= msSinceUpdate * delta / 500;
				} else {
					cameraY -= msSinceUpdate * delta / 1500;
				}

				if (cameraY >= targetCamY) {
					return;
				}
			} else if (cameraY < targetCamY) {
				if (boostTimer > 0) {
					cameraY += msSinceUpdate * delta / 500;
				} else {
					cameraY += msSinceUpdate * delta / 200;
				}

				if (cameraY <= targetCamY) {
					return;
				}
			} else {
				return;
			}
		}

		// snap when teleporting or when the vertical move overshot the target
		cameraY = targetCamY;
	}

	private boolean overlapsHitbox(MapObject obj) {
		// Objects with animationData[2] count as 3 px lower, the same offset tryGrab uses for
		// their surface.
		int tile = (obj.posY + (obj.animationData[2] != null ? 3000 : 0));

		if (obj.posX + getSpanX(obj) > hitbox[0] && obj.posX < hitbox[2] && tile + getSpanY(obj) > hitbox[1] && tile < hitbox[3]) {
			return true;
		}

		return false;
	}

	/**
	 * Only balls in flight (layer < 0) are tested. -2 marks a ball that just bounced off a floor,
	 * and these are skipped. Returns true when a ball bounced off obj. Objects with
	 * animationData[5] never deflect a ball.
	 */
	private boolean collideProjectiles(MapObject mapObj) {
		for (int i = 0; i < projectiles.size(); i++) {
			int[] projectile = (int[]) projectiles.elementAt(i);

			if (projectile[4] < 0) {
				int x = projectile[0], y = projectile[1];
				int dx = projectile[2], dy = projectile[3];

				int spanX = getSpanX(mapObj);

				if (projectile[4] != -2 && mapObj.posX + spanX >= x && mapObj.posX <= x && mapObj.posY + getSpanY(mapObj) >= y && mapObj.posY <= y) {
					if (mapObj.animationData[5] == null) {
						projectile[4] = -1;

						if (dx > 0) {
							// Reflects off the side when the horizontal overlap is smaller than
							// the depth below the top; otherwise it reflects off the top or
							// bottom.
							if ((x - mapObj.posX) < (y - mapObj.posY)) {
								dx = -dx;
								x = mapObj.posX;
							} else {
								y = dy > 0 ? mapObj.posY : mapObj.posY + getSpanY(mapObj);
							}
						} else {
							if ((mapObj.posX + spanX - x) < (y - mapObj.posY)) {
								dx = -dx;
								x = mapObj.posX + spanX;
							} else {
								y = dy > 0 ? mapObj.posY : mapObj.posY + getSpanY(mapObj);
							}
						}

						// Reverses and keeps two thirds of the vertical speed and half of the
						// horizontal. For example, dx 140000 and dy 60000 become 70000 and -40000.
						dy = projectile[3] = -(dy / 3) * 2;
						dx = projectile[2] = dx / 2;
						projectile[0] = x;
						projectile[1] = y;
						projectile[2] = dx;
						projectile[3] = dy;

						if (mapObj == boss) {
							if (bossPhase == 1) {
								scoreTimer = 3000;
								Sprite sprite = null;

								// The score depends on hits still needed before updateBoss
								// decrements: 10, then 20 twice, then 35.
								if (hitsRemaining == 5) {
									score += 10;
									sprite = score10Sprite;
								} else if (hitsRemaining == 4 || hitsRemaining == 3) {
									score += 20;
									sprite = score20Sprite;
								} else {
									score += 35;
									sprite = score35Sprite;
								}

								effects.append(3, sprite, x, y, 1500);
							}

							effects.append(1, blastSprite, x, y, 1000);
							// Safe only because the method returns straight after removing the
							// element.
							projectiles.removeElementAt(i);
						} else if (mapObj.animationData[1][0] > 0 && mapObj.type != 1) {
							// projectile[6] counts kills by this ball, so each further kill scores
							// more (10, 20, 35).
							awardHit(mapObj, projectile[6]);
							projectile[6]++;
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * True when x lies inside obj, the ball is now below its top, and the previous y (dy) was at
	 * or above it. In other words, the ball crossed the top surface this tick.
	 */
	private boolean inColumnAbove(MapObject obj, int x, int y, int dy) {
		if (y > obj.posY && x > obj.posX && x < obj.posX + getSpanX(obj) && dy <= obj.posY) {
			return true;
		}

		return false;
	}

	/**
	 * The player lands when the hitbox bottom reaches the surface, overlaps horizontally, and was
	 * not below the surface last tick. A negative [3][6] is the platform's upward move this tick
	 * and widens that limit. For example, rising by 2000 allows lowestY up to surfaceY + 2000.
	 */
	private boolean tryGrab(MapObject obj, int layer) {
		int surfaceY = obj.posY + (obj.animationData[2] != null ? 3000 : 0);

		if ((hitbox[3] >= surfaceY) && (hitbox[2] > obj.posX && hitbox[0] < obj.posX + getSpanX(obj))) {
			int offset = obj.animationData[3] != null ? obj.animationData[3][6] : 0;

			if (offset > 0) {
				offset = 0;
			}

			if (lowestY <= surfaceY - offset) {
				// Keeps the whole-pixel x but takes the platform's sub-pixel part, then stands the
				// hitbox bottom on the surface.
				setPosition((targetX / 1000) * 1000 + obj.posX % 1000, surfaceY - (hitbox[3] - targetY));

				if (boostTimer > 0) {
					velocityY = -velocityY;
				} else {
					if (obj.animationData[8] != null) {
						// Landing switches a swinging platform to its linear motion between its
						// bounds.
						obj.animationData[8][0] = 0;
					}

					attached = true;
					carried = obj;
					carriedLayer = layer;
					velocityY = 0;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Width in thousandths. The first data kind present wins: [6] doubles the sprite, [7] gives
	 * pixels directly, and [2] or [5] repeat the sprite. For example, width 16 with [2][0] = 4
	 * gives 64000.
	 */
	public final int getSpanX(MapObject obj) {
		if (obj.animationData[6] != null) {
			return obj.sprite.width * 2000;
		}

		if (obj.animationData[7] != null) {
			return obj.animationData[7][1] * 1000;
		}

		if (obj.animationData[2] != null) {
			return 1000 * (obj.sprite.width * obj.animationData[2][0]);
		}

		if (obj.animationData[5] != null) {
			return 1000 * (obj.sprite.width * obj.animationData[5][0]);
		}

		return obj.sprite.width * 1000;
	}

	public final int getSpanY(MapObject obj) {
		if (obj.animationData[6] != null) {
			return obj.sprite.height * 2000;
		}

		if (obj.animationData[7] != null) {
			return obj.animationData[7][2] * 1000;
		}

		if (obj.animationData[2] != null) {
			return 1000 * (obj.sprite.height * obj.animationData[2][1]);
		}

		return obj.sprite.height * 1000;
	}

	/**
	 * Throws the held ball (ballState 2 means holding). It starts 60 px/s upward and 140 px/s
	 * sideways, doubled while mounted. Layer -3 means it cannot be picked up again until it
	 * bounces.
	 */
	private void spawnShot() {
		// x, y, dx, dy, layer (negative while in flight), previous y, hit count
		int[] projectile = new int[7];

		ballState = 0;

		int dx = 0;
		int dy = -60000;
		int startY = targetY - 1000;
		int startX = 0;

		if (facingRight) {
			dx = 140000;

			if (boostTimer > 0) {
				startX = targetX + 58000;
			} else {
				startX = targetX + 36000;
			}
		} else {
			dx = -140000;

			if (boostTimer > 0) {
				startX = targetX + 10000;
			} else {
				startX = targetX;
			}
		}

		if (mountTimer > 0) {
			dx *= 2;
		}

		projectile[0] = startX;
		projectile[1] = startY;
		projectile[2] = dx;
		projectile[3] = dy;
		projectile[4] = -3;
		projectile[6] = 0;
		projectiles.addElement(projectile);
	}

	private static void resetAudio() {
		GameEngine.playRandomTrack();
		GameEngine.startMusic(2);
	}

	/**
	 * Returns true when a menu consumed the key. Gameplay keys return false. Keys are ignored
	 * while dead or loading.
	 */
	public final boolean keyPressed(int key) {
		if (dead) {
			return false;
		}

		if (loading) {
			return false;
		}

		if (menuRequested || exitRequested) {
			// In the confirmation box, the right soft key cancels, the left confirms, and any other
			// key is swallowed.
			if (key == GameEngine.KEY_RIGHT_SOFT) {
				menuRequested = false;
				exitRequested = false;
				return true;
			}

			if (key != GameEngine.KEY_LEFT_SOFT) {
				return true;
			}

			if (menuRequested) {
				triggerFlash(4);
			} else if (exitRequested) {
				triggerFlash(3);
			}

			menuOpen = false;
			menuRequested = false;
			exitRequested = false;
			return true;
		}

		if (menuOpen) {
			if (key == GameEngine.KEY_RIGHT_SOFT) {
				menuOpen = false;
				return true;
			}

			int selection = menu.moveSelection(key);

			if (selection == -1) {
				return true;
			}

			switch (selection) {
			case 0:
				menuOpen = false;
				break;
			case 1:
				continueGame();
				break;
			case 2:
				gameOverOpen = true;
				menuOpen = false;
				break;
			case 3:
				menuRequested = true;
				break;
			case 4:
				exitRequested = true;
				break;
			}

			return true;
		}

		if (gameOverOpen) {
			// Restarts the music only when this key has just switched it on.
			boolean wasMuted = !GameEngine.isMusicEnabled();
			GameEngine.handleMenuSelection(key);

			if (GameEngine.isMusicEnabled() && wasMuted) {
				resetAudio();
			}

			if (key == GameEngine.KEY_RIGHT_SOFT) {
				gameOverOpen = false;
				menuOpen = true;
				menu.setSelectedIndex(0);
			}

			return true;
		}

		switch (key) {
		case GameEngine.KEY_RIGHT_SOFT:
			// Opening the menu also shows the score and lives for 4 s.
			scoreTimer = 4000;
			livesTimer = 4000;
			menuOpen = true;
			menu.setSelectedIndex(0);
			return false;
		case Canvas.UP:
			// Jumping off a platform: 225 px/s upward.
			if (attached) {
				carried = null;
				attached = false;
				velocityY = -225000;
			}

			upHeld = true;
			return false;
		case Canvas.LEFT:
			leftHeld = true;
			facingRight = false;
			bodyFrame = 0;
			animCounter = 0;
			return false;
		case Canvas.RIGHT:
			rightHeld = true;
			facingRight = true;
			bodyFrame = 0;
			animCounter = 0;
			return false;
		case Canvas.DOWN:
			if (boostTimer <= 0) {
				crouching = true;
			}

			downHeld = true;
			return false;
		case Canvas.FIRE:
			if (ballState == 2) {
				spawnShot();
			}

			return false;
		}

		return false;
	}

	/**
	 * Boost phases in tick() and updatePhysics() are measured from this 3000000 start.
	 */
	private void activateBoost() {
		boostTimer = 3000000;
		animFrame2 = 0;
		bodyFrame = 0;
		velocityY = 0;
		velocityX = 0;
		attached = false;
		carried = null;
	}

	/**
	 * Starts a new game with 5 lives and 0 score.
	 */
	public final void startLevel(int level) {
		lives = 5;
		score = 0;
		gameEnded = false;
		backToMenu = false;
		loadLevel(level);
	}

	public final void keyReleased(int key) {
		switch (key) {
		case Canvas.UP:
			upHeld = false;
			return;
		case Canvas.LEFT:
			leftHeld = false;
			return;
		case Canvas.RIGHT:
			rightHeld = false;
			return;
		case Canvas.DOWN:
			crouching = false;
			downHeld = false;
			return;
		}
	}

	/**
	 * loading must be set before the thread starts, so nothing uses the old level while run()
	 * replaces it.
	 */
	private void loadLevel(int level) {
		levelNumber = level;
		loading = true;
		new Thread(this).start();
	}

	private void updateObjects(int msSinceUpdate) {
		// Swing oscillator shared by all swinging platforms: speed changes by 25 per ms up to
		// ±10000 and turns around beyond ±1000.
		if (swingingBack) {
			swingSpeed -= msSinceUpdate * 25;
			if (swingSpeed < -10000) {
				swingSpeed = -10000;
			}
		} else {
			swingSpeed += msSinceUpdate * 25;
			if (swingSpeed > 10000) {
				swingSpeed = 10000;
			}
		}

		swingAngle += swingSpeed * msSinceUpdate / 1000;

		if (swingingBack && swingAngle < -1000) {
			swingingBack = false;
		} else if (!swingingBack && swingAngle >= 1000) {
			swingingBack = true;
		}

		for (int i = 0; i < projectiles.size(); i++) {
			int[] projectile = (int[]) projectiles.elementAt(i);

			int x = projectile[0], y = projectile[1];

			if (projectile[4] < 0) {
				int gravityDelta = 300000 * msSinceUpdate / 1000;
				// Keeps the previous y for inColumnAbove(). Uses the same mid-step integration as
				// the player.
				projectile[5] = y;
				projectile[3] += gravityDelta;
				x += projectile[2] * msSinceUpdate / 1000;
				y += msSinceUpdate * (projectile[3] - gravityDelta / 2) / 1000;
			}

			// Bouncing off a level edge makes the ball collectable (-1).
			if (x < 0) {
				x = 0;
				projectile[2] = -projectile[2];
				projectile[4] = -1;
			} else if (x > level.width) {
				x = level.width;
				projectile[2] = -projectile[2];
				projectile[4] = -1;
			}

			projectile[0] = x;
			projectile[1] = y;

			if (projectile[4] != -3) {
				// Fresh balls (-3) cannot be collected. The pickup zone is widened by 5 px on each
				// side.
				if (x + 5000 >= hitbox[0] && x - 5000 <= hitbox[2] && y >= hitbox[1] && y <= hitbox[3]) {
					if (ballState != 2) {
						projectiles.removeElementAt(i);
						ballState = 2;
					}
				}
			}
		}

		if (bossLevel) {
			updateBoss(msSinceUpdate);
		}

		for (MapObject mapObj = level.getFirstNear(cameraX * 1000, cameraY * 1000); mapObj != null; mapObj = level.next()) {
			if (!mapObj.hidden) {
				if (mapObj.animationData[6] != null) {
					if (overlapsHitbox(mapObj)) {
						// Each text trigger shows its dialog once, then hides.
						GameEngine.showDialog(GameEngine.textTable[mapObj.animationData[6][0]], null, 20, 20, screenWidth - 40, screenHeight / 2, false, -1, dialogButtons, dialogCorners);
						mapObj.hidden = true;
					}
				} else if (mapObj.animationData[0] != null) {
					if (overlapsHitbox(mapObj)) {
						switch (mapObj.animationData[0][0]) {
						case 0:
							score += mapObj.animationData[0][1];
							mapObj.hidden = true;
							break;
						case 1:
							if (ballState != 2) {
								ballState = 2;
								mapObj.hidden = true;
							}

							break;
						case 2:
							activateMount();
							mapObj.hidden = true;
							break;
						case 3:
							activateBoost();
							mapObj.hidden = true;
							break;
						}
					}
				} else if (mapObj.sprite != null && mapObj.sprite.id == 20) {
					// Exit zone: reaching it, including up to 50 px above its top, starts the
					// flash that loads the next level.
					if (hitbox[2] > mapObj.posX && hitbox[3] > mapObj.posY - (50 * 1000) && hitbox[1] < mapObj.posY + getSpanY(mapObj)) {
						triggerFlash(0);
					}
				} else if (mapObj.animationData[7] != null && overlapsHitbox(mapObj)) {
					if (mapObj.animationData[7][0] == 0) {
						// Cuts any boost to its last 300 ms and ends mounting.
						if (boostTimer > 300) {
							boostTimer = 300;
						}

						mountTimer = 0;
					}
				}

				if (mapObj.animationData[1] != null) {
					if (overlapsHitbox(mapObj)) {
						// While mounted, killable enemies (positive [1][0], no [5], type not 1)
						// are destroyed; touching anything else costs a life.
						if (mountTimer > 0) {
							if (mapObj.animationData[1][0] > 0 && mapObj.animationData[5] == null && mapObj.type != 1) {
								awardHit(mapObj, 0);
							} else {
								killPlayer();
							}
						} else {
							killPlayer();
						}
					}

					collideProjectiles(mapObj);
				}

				if (mapObj.animationData[2] != null) {
					for (int i = 0; i < projectiles.size(); i++) {
						int[] projectile = (int[]) projectiles.elementAt(i);
						if (projectile[4] < 0) {
							int x = projectile[0], y = projectile[1];

							if (inColumnAbove(mapObj, x, y, projectile[5])) {
								// The ball rests with its centre half a ball height above the top,
								// plus 3 px. A fast fall (over 70 px/s) bounces at one third speed
								// instead. A resting ball takes this layer's number, so it is
								// drawn there and no longer moves.
								projectile[1] = mapObj.posY - ballSprite.height * 500 + 3000;

								if (projectile[3] > 70000) {
									projectile[4] = -2;
									projectile[3] = -projectile[3] / 3;
									projectile[2] = projectile[2] / 3;
								} else {
									projectile[4] = level.getCurrentLayer();
								}
							} else {
								if (mapObj.type == 0 && mapObj.posX + getSpanX(mapObj) > x && mapObj.posX < x && mapObj.posY + getSpanY(mapObj) > y && mapObj.posY < y) {
									projectile[0] = projectile[2] > 0 ? mapObj.posX : mapObj.posX + getSpanX(mapObj);
									projectile[4] = -1;
									projectile[1] = y;
									projectile[2] = -projectile[2];
								}
							}
						}
					}
				}

				if (mapObj.animationData[3] != null) {
					int minX = mapObj.animationData[3][0];
					int minY = mapObj.animationData[3][1];
					int maxX = mapObj.animationData[3][2];
					int maxY = mapObj.animationData[3][3];

					// Swing mode follows the shared swingAngle, when [8][0] is 1 or when the range
					// is a single point. [3][6] keeps this tick's vertical move for tryGrab, and a
					// carried player moves with the platform.
					if ((mapObj.animationData[8] != null && mapObj.animationData[8][0] == 1) || (minX == maxX && minY == maxY)) {
						int prevY = mapObj.posY;
						mapObj.posY = minY + swingAngle;
						int yDelta = mapObj.posY - prevY;

						mapObj.animationData[3][6] = yDelta;

						if (mapObj == carried) {
							setPosition(targetX, targetY + yDelta);
							lowestY += yDelta;
						}
					} else {
						int speedX = mapObj.animationData[3][4];
						int speedY = mapObj.animationData[3][5];

						int stepX = (speedX * msSinceUpdate) / 1000;
						int stepY = (speedY * msSinceUpdate) / 1000;

						int prevX = mapObj.posX;
						int prevY = mapObj.posY;

						mapObj.posX += stepX;
						mapObj.posY += stepY;

						// Clamps to the range and reverses the axis that hit a bound.
						if (mapObj.posX < Math.min(maxX, minX)) {
							mapObj.posX = Math.min(maxX, minX);
							speedX = -speedX;
						}

						if (mapObj.posY < Math.min(maxY, minY)) {
							mapObj.posY = Math.min(maxY, minY);
							speedY = -speedY;
						}

						if (mapObj.posX > Math.max(maxX, minX)) {
							mapObj.posX = Math.max(maxX, minX);
							speedX = -speedX;
						}

						if (mapObj.posY > Math.max(maxY, minY)) {
							mapObj.posY = Math.max(maxY, minY);
							speedY = -speedY;
						}

						int xDelta = mapObj.posX - prevX;
						int yDelta = mapObj.posY - prevY;

						mapObj.animationData[3][6] = yDelta;

						if (mapObj == carried) {
							setPosition(targetX + xDelta, targetY + yDelta);
							lowestY += yDelta;
						}

						mapObj.animationData[3][4] = speedX;
						mapObj.animationData[3][5] = speedY;
					}
				}

				if (mapObj.animationData[4] != null) {
					int minX = mapObj.animationData[4][2];
					int maxX = mapObj.animationData[4][0];
					// A local copy of [4][1], not the player's velocityX.
					int velocityX = mapObj.animationData[4][1];

					// Inside its range, a patrolling object turns to face the player when their
					// heights overlap.
					if (targetX > minX && targetX < maxX) {
						if (bodyBottom > mapObj.posY && targetY < mapObj.posY + getSpanY(mapObj)) {
							if ((targetX - mapObj.posX) < 0) {
								if (velocityX > 0) {
									velocityX = -velocityX;
								}
							} else {
								if (velocityX < 0) {
									velocityX = -velocityX;
								}
							}
						}
					}

					mapObj.posX += velocityX * msSinceUpdate;

					if (mapObj.posX < minX) {
						mapObj.posX = minX;
						velocityX = -velocityX;
					}

					if (mapObj.posX > maxX) {
						mapObj.posX = maxX;
						velocityX = -velocityX;
					}

					mapObj.animationData[4][1] = velocityX;
				}
			}
		}
	}

	/**
	 * Boss phases: 0 waits below until the player comes within 30 px of the left drop point. 1
	 * rises at 70 px/s to 377000, then drops balls and fires. 2 retreats for 5 to 8 s after a hit.
	 * 3 is the finale.
	 */
	private void updateBoss(int msSinceUpdate) {
		if (overlapsHitbox(boss) && bossPhase != 3) {
			killPlayer();
		}

		// Any bounce off the boss counts, but only during phase 1.
		if (collideProjectiles(boss) && bossPhase == 1) {
			bossReady = false;
			hitsRemaining--;

			if (hitsRemaining == 0) {
				GameEngine.stopMusic();
				bossPhase = 3;
				finaleTimer = 0;
				finaleSpawnTimer = 0;
			} else {
				GameEngine.vibrate(200);
				bossPhase = 2;
				phaseTimer = 5000 + Math.abs(random.nextInt()) % 3000;
			}
		}

		if (shotActive) {
			// The shot moves shotDX/shotDY per ms, so 120 is 120 px/s. About half the shots also
			// fall.
			targetShotX += (msSinceUpdate * shotDX);
			targetShotY += (msSinceUpdate * shotDY);

			if (targetShotX > hitbox[0] && targetShotX < hitbox[2] && targetShotY > hitbox[1] && targetShotY < hitbox[3]) {
				shotActive = false;
				killPlayer();
			}
		}

		switch (bossPhase) {
		case 0:
			boss.posY = 570000;

			if (targetX > spawnXLeft - 30000) {
				bossPhase = 1;
			}

			break;
		case 1:
			if (boss.posY > 377000) {
				boss.posY -= msSinceUpdate * 70;

				if (boss.posY < 377000) {
					boss.posY = 377000;
					bossReady = true;
					bossTimer = 3000;
					aimTimer = Math.abs(random.nextInt()) % 1000;
				}
			}

			if (bossReady) {
				bossTimer -= msSinceUpdate;
			}

			if (bossTimer <= 0) {
				// One ball per ascent: this large value keeps the timer from expiring until the
				// boss next reaches the top and resets it to 3000.
				bossTimer = 1000000;
				dropBall();
			}

			if (bossReady) {
				aimTimer -= msSinceUpdate;

				if (aimTimer <= 0) {
					shotActive = true;
					aimTimer = 2000 + Math.abs(random.nextInt()) % 1000;

					if (bossFacingRight) {
						targetShotX = boss.posX + getSpanX(boss) - 11000;
						targetShotY = boss.posY + 65000;
						shotDX = 120;
					} else {
						targetShotX = boss.posX + 11000;
						targetShotY = boss.posY + 65000;
						shotDX = -120;
					}

					if (random.nextInt() > 0) {
						shotDY = 22;
					} else {
						shotDY = 0;
					}
				}
			}

			break;
		case 2:
			phaseTimer -= msSinceUpdate;

			if (phaseTimer <= 0) {
				bossPhase = 1;
				bossReady = false;
			}

			if (boss.posY < 570000) {
				boss.posY += msSinceUpdate * 140;

				if (boss.posY > 570000) {
					boss.posY = 570000;
				}
			}

			break;
		case 3:
			finaleTimer += msSinceUpdate;
			finaleSpawnTimer += msSinceUpdate;

			// Finale: blasts every 150 ms for 2 s, then every 80 ms while the boss sinks 23 px/s
			// out of the level.
			if (finaleTimer < 2000) {
				while (finaleSpawnTimer > 150) {
					GameEngine.vibrate(100);
					finaleSpawnTimer -= 150;
					effects.append(1, blastSprite, boss.posX + (Math.abs(random.nextInt()) % getSpanX(boss)), boss.posY + (Math.abs(random.nextInt()) % getSpanY(boss)), 1000);
				}
			} else {
				if (boss.posY < level.height) {
					while (finaleSpawnTimer > 80) {
						GameEngine.vibrate(60);
						finaleSpawnTimer -= 80;
						effects.append(1, blastSprite, boss.posX + (Math.abs(random.nextInt()) % getSpanX(boss)), boss.posY + (Math.abs(random.nextInt()) % getSpanY(boss)), 1000);
					}

					boss.posY += 23 * msSinceUpdate;
				}

				switch (finaleStep) {
				case 0:
					// Reveals the rail. Once it reaches [3][3], it switches to swinging around
					// that height, with a new end 100 px higher.
					bossRail.animationData[8][0] = 0;
					bossRail.hidden = false;
					finaleStep++;
					break;
				case 1:
					if (bossRail.posY == bossRail.animationData[3][3]) {
						bossRail.animationData[8][0] = 1;
						bossRail.animationData[3][1] = bossRail.animationData[3][3];
						bossRail.animationData[3][3] = bossRail.animationData[3][3] - 100000;
						finaleStep++;
					}

					break;
				}
			}

			break;
		}

		// The boss faces the side where the player's centre is.
		bossFacingRight = ((targetX + bodyRight) / 2 > boss.posX + getSpanX(boss) / 2);
	}

	/**
	 * Drops a motionless ball, alternating between the left and right drop points. Layer -3 makes
	 * it collectable only after it bounces.
	 */
	private void dropBall() {
		int[] trajectory = new int[7];
		int startX = 0, startY = spawnY, dx = 0, dy = 0;

		startX = dropRight ? spawnXRight : spawnXLeft;
		dropRight = !dropRight;

		trajectory[0] = startX;
		trajectory[1] = startY;
		trajectory[2] = dx;
		trajectory[3] = dy;
		trajectory[4] = -3;
		trajectory[6] = 0;
		projectiles.addElement(trajectory);
	}

	private void awardHit(MapObject obj, int hitType) {
		obj.hidden = true;
		scoreTimer = 3000;
		GameEngine.vibrate(200);
		effects.append(1, blastSprite, obj.posX + getSpanX(obj) / 2, obj.posY + getSpanY(obj) / 2, 1000);

		if (hitType == 0) {
			score += 10;
			effects.append(3, score10Sprite, obj.posX + getSpanX(obj) / 2, obj.posY - 5000, 1000);
		} else if (hitType == 1) {
			score += 20;
			effects.append(3, score20Sprite, obj.posX + getSpanX(obj) / 2, obj.posY - 6000, 1500);
		} else if (hitType > 1) {
			score += 35;
			effects.append(3, score35Sprite, obj.posX + getSpanX(obj) / 2, obj.posY - 7000, 2000);
		}
	}

	/**
	 * Runs once per life. On the last life the save is cleared (bestLevel kept) and gameEnded marks
	 * the game over. Otherwise the score reverts to its value at level start and is saved.
	 */
	private void killPlayer() {
		if (!dead) {
			dead = true;
			livesTimer = 10000;

			lives--;

			if (lives < 0) {
				clearSavedState();
				writeRecord();

				if (score > 100) {
					GameEngine.playMusic(1);
					GameEngine.startMusic(0);
				}

				gameEnded = true;
			} else {
				score = savedScore;
				recordProgress();
			}

			deadTicks = 0;
			GameEngine.vibrate(500);
			effects.append(1, blastSprite, (hitbox[0] + hitbox[2]) / 2, (hitbox[1] + hitbox[3]) / 2, 1000);
		}
	}

	private void activateMount() {
		// Mounting has no practical time limit; a [7] zone with [7][0] == 0 ends it.
		mountTimer = 150000000;
	}

	private void tick(int ms) {
		if (livesTimer > 0) {
			livesTimer -= ms;
		}

		if (scoreTimer > 0) {
			scoreTimer -= ms;
		}

		if (hintTimer > 0) {
			hintTimer -= ms;
		}

		blinkTimer -= ms;

		if (blinkTimer < 0) {
			// Blink toggles: the closed phase lasts 200 ms, the open phase a random length.
			blinkTimer = !blinkOn ? 200 : random.nextInt() % 10000 + 500;
			blinkOn = !blinkOn;
		}

		if (boostTimer > 0) {
			boostTimer -= ms;
			bodyFrame = 0;

			if (boostTimer > 150) {
				bodyFrame = 1;
			}

			if (boostTimer > 300) {
				bodyFrame = 2;
			}

			if (boostTimer > 2999700) {
				bodyFrame = 1;
			}

			if (boostTimer > 2999850) {
				bodyFrame = 0;
			}

			animCounter2 += ms;

			if (animCounter2 > 125) {
				animCounter2 %= 125;
				animFrame2 = (animFrame2 + 1) % 3;
				return;
			}
		} else {
			if (mountTimer > 0) {
				animCounter2 += ms;

				if (animCounter2 > 100) {
					animCounter2 %= 100;
					animFrame2 = (animFrame2 + 1) % 7;
				}

				mountTimer -= ms;
				// Mounted running plays the walk cycle at double speed.
				ms *= 2;
			}

			if (!attached) {
				bodyFrame = 9;
			} else if (rightHeld || leftHeld || mountTimer > 0) {
				animCounter += ms;

				if (animCounter > 140) {
					animCounter %= 140;
					bodyFrame = (bodyFrame + 1) % 8;
				}
			} else {
				bodyFrame = 8;
			}
		}
	}

	public final String leftSoftKeyLabel() {
		if (exitRequested || menuRequested) {
			return "DA";
		}

		if (gameOverOpen || menuOpen) {
			return "BVFOP";
		}

		return null;
	}

	public final String rightSoftKeyLabel() {
		if (exitRequested || menuRequested) {
			return "HET";
		}
		if (hintTimer > 0 && !loading && !gameOverOpen && !menuOpen) {
			return "MEHQ";
		}
		if (menuOpen || gameOverOpen) {
			return "HAZAD";
		}
		return null;
	}

	/**
	 * Outcome code: 1 back to the menu, 2 exit, 0 still playing.
	 */
	public final int getResult() {
		if (backToMenu) {
			return 1;
		}

		if (exitChosen) {
			return 2;
		}

		return 0;
	}

	/**
	 * Solid fills for sprite types 12 to 14 and 19. For type 19, the colour above and below the
	 * sprite is filled once per frame.
	 */
	public final void drawSprite(Graphics g, Sprite sprite, int x, int y) {
		switch (sprite.id) {
		case 12:
			g.setColor(33851);
			g.fillRect(x, y + 39, 313, 110);
			return;
		case 13:
			g.setColor(3842915);
			g.fillRect(x, y + 25, 313, 55);
			return;
		case 14:
			g.setColor(7189922);
			g.fillRect(x, y + 18, 313, 55);
			return;
		case 19:
			if (!backgroundDrawn) {
				backgroundDrawn = true;

				if (y > 0) {
					g.setColor(102648);
					g.fillRect(0, 0, screenWidth, y);
				}

				if (y + sprite.height < screenHeight) {
					g.setColor(8897015);
					g.fillRect(0, y + sprite.height, screenWidth, screenHeight - (y + sprite.height));
				}
			}

			return;
		}
	}

	public final void drawLayer(Graphics g, int layer, SpriteMap map) {
		if (map == background) {
			if (layer == 1 && !backgroundDrawn) {
				g.setColor(102648);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			return;
		}

		// The player is drawn in the carrying platform's layer so that layers above cover it.
		// playerDrawn keeps it to one draw per frame.
		if (layer == carriedLayer && carried != null && !playerDrawn) {
			drawPlayer(g);
			playerDrawn = true;
		}

		if (bossLevel && layer == 3) {
			drawBoss(g);
		}

		for (int i = 0; i < projectiles.size(); i++) {
			int[] projectile = (int[]) projectiles.elementAt(i);

			if (layer != projectile[4]) {
				continue;
			}

			int x = projectile[0] / 1000 - ballSprite.width / 2 - viewX;
			int y = projectile[1] / 1000 - ballSprite.height / 2 - viewY;

			ballSprite.drawFrame(g, x, y, 0, false);
		}
	}

	/**
	 * Drawn after the level layers: balls in flight, the player if not yet drawn, then effects on
	 * top.
	 */
	public final void drawMap(Graphics g, SpriteMap map) {
		if (map != background) {
			for (int i = 0; i < projectiles.size(); i++) {
				int[] projectile = (int[]) projectiles.elementAt(i);

				if (projectile[4] < 0) {
					int x = projectile[0] / 1000 - ballSprite.width / 2 - viewX;
					int y = projectile[1] / 1000 - ballSprite.height / 2 - viewY;
					ballSprite.drawFrame(g, x, y, 0, false);
				}
			}

			if (!playerDrawn) {
				drawPlayer(g);
				playerDrawn = true;
			}

			effects.paint(g, cameraX, cameraY);
		}
	}

	/**
	 * Returns the ids of the boss images so run() can load them with the level.
	 */
	private Vector setupBoss() {
		Vector vector = new Vector();

		bossSprite = GameEngine.getSprite(49);
		vector.addElement(new Integer(bossSprite.id));

		shotSprite = GameEngine.getSprite(50);
		vector.addElement(new Integer(shotSprite.id));

		shotHitSprite = GameEngine.getSprite(51);
		vector.addElement(new Integer(shotHitSprite.id));

		boss = new MapObject();
		boss.posX = 369000;
		boss.posY = 570000;
		boss.sprite = bossSprite;
		return vector;
	}

	private void clearSavedState() {
		savedScore = -1;
		savedLives = -1;
		savedLevel = -1;
	}

	/**
	 * Record 1 holds score, lives, level and best level as four ints. A saved level of 1 counts as
	 * no save. An unreadable record deletes the store.
	 */
	private void loadSavedState() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("oddnose", false);
		} catch (RecordStoreNotFoundException e1) {
			clearSavedState();
		} catch (Exception e1) {
			clearSavedState();
		}

		try {
			if (store != null) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				savedScore = input.readInt();
				savedLives = input.readInt();
				savedLevel = input.readInt();
				bestLevel = input.readInt();

				if (savedLevel == 1) {
					clearSavedState();
				}
			}
		} catch (Exception e) {
			try {
				clearSavedState();
				store.closeRecordStore();
				RecordStore.deleteRecordStore("oddnose");
			} catch (Exception e1) {
			}
		}

		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void initBoss() {
		bossRail = level.getObjectAt(1, 0);
		bossTimer = 1000000;
		// Hidden until the boss finale reveals it.
		bossRail.hidden = true;
		dropRight = false;
		hitsRemaining = 5;
		bossPhase = 0;
		finaleStep = 0;
	}

	public final void setSize(int x, int y) {
		screenWidth = x;
		screenHeight = y;
	}

	/**
	 * Order matters: the level is built, reset and partitioned, and its images loaded, before
	 * loading is cleared. fadeInTimer 1000 gives the fade-in. On IOException loading stays set.
	 */
	public final void run() {
		try {
			level = GameEngine.loadLevel(levelNumber);
			resetLevel();
			fadeInTimer = 1000;

			Vector images = new Vector();
			GameEngine.mergeIntegers(images, background.imageIds);
			GameEngine.mergeIntegers(images, level.imageIds);
			GameEngine.mergeIntegers(images, loadedIds);
			// level 29 holds the boss fight
			if (levelNumber == 29) {
				bossLevel = true;
				GameEngine.mergeIntegers(images, setupBoss());
				initBoss();
				GameEngine.playMusic(3);
				GameEngine.startMusic(2);
			} else {
				resetAudio();
				bossLevel = false;
			}

			level.partition(screenWidth * 1000, screenHeight * 1000);
			GameEngine.refreshImages(images);
			recordProgress();
			loading = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public GameScreen() {
		GameEngine.screen = this;
		loadedIds = new Vector();

		effects = new EffectNode();

		try {
			background = GameEngine.loadLevel(0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		random = new Random();

		bodySprite = loadSprite(3);
		headSprite = loadSprite(4);
		shieldSprite = loadSprite(9);
		blastSprite = loadSprite(5);
		score10Sprite = loadSprite(18);

		int i;

		digitSprites = new Sprite[10];

		for (i = 22; i < 32; i++) {
			digitSprites[i - 22] = loadSprite(i);
		}

		levelLabel = loadSprite(32);
		livesIcon = loadSprite(21);
		livesSeparator = loadSprite(33);
		wheelSprites = new Sprite[3];
		wheelSprites[0] = GameEngine.getSprite(6);
		wheelSprites[1] = GameEngine.getSprite(7);
		wheelSprites[2] = GameEngine.getSprite(8);
		rightArrow = loadSprite(1);
		leftArrow = loadSprite(2);
		dialogCorners = loadSprite(10);
		dialogButtons = loadSprite(11);
		boxFill = loadSprite(44);
		boxCorners = loadSprite(45);
		score20Sprite = loadSprite(46);
		score35Sprite = loadSprite(47);
		gameOverSprite = GameEngine.getSprite(48);
		menu = new OptionMenu(GameEngine.labelsSecondary, rightArrow, leftArrow, 1);
		menu.setBackground(boxCorners, boxFill);
		fadeSprite = loadSprite(16);
		flameSprite = loadSprite(17);
		ballSprite = loadSprite(15);

		loadSavedState();
	}

	private Sprite loadSprite(int id) {
		Sprite sprite = GameEngine.getSprite(id);
		Integer integer = new Integer(sprite.id);

		if (!loadedIds.contains(integer)) {
			loadedIds.addElement(integer);
		}

		return sprite;
	}

	private void resetLevel() {
		velocityX = 0;
		velocityY = 0;
		flashTimer = 0;
		menuOpen = gameOverOpen = false;
		facingRight = true;
		blinkTimer = random.nextInt() % 10000 + 500;
		ballState = 0;
		projectiles = new Vector(3);
		boostTimer = 0;
		mountTimer = 0;
		shotActive = false;
		leftHeld = rightHeld = upHeld = downHeld = crouching = false;
		livesTimer = 5000;
		scoreTimer = 5000;
		hintTimer = 4000;
		dead = false;
		attached = false;
		carried = null;
		lowestY = 0;
		// Starts far below with lowestY 0, so collideGround() stands the player on a visited
		// platform at x = 20 px. Each landing raises the hitbox, so it ends on the highest one it
		// overlaps.
		setPosition(20000, 100000000);
		collideGround();
		bodyFrame = 8;
		blinkOn = false;
		updateCamera(0, true);
	}

	/**
	 * Sets the origin and recomputes the body edges and hitbox. Boosting uses the rectangle and
	 * sprite for the current frame; standing and facing right shifts the hitbox 13 px.
	 */
	private void setPosition(int x, int y) {
		Sprite body;
		int[] rect;

		if (boostTimer > 0) {
			rect = stateRects[bodyFrame];
			body = wheelSprites[bodyFrame];
		} else {
			rect = basicRect;
			body = bodySprite;
		}

		bodyRight = x + body.width * 1000;
		bodyBottom = y + body.height * 1000;

		targetX = x;
		targetY = y;

		hitbox[0] = rect[0] + targetX;
		hitbox[1] = rect[1] + targetY;
		hitbox[2] = rect[2] + targetX;
		hitbox[3] = rect[3] + targetY;

		if (facingRight && boostTimer <= 0) {
			hitbox[0] += 13000;
			hitbox[2] += 13000;
		}
	}

	/**
	 * On the boss level, ends the game: clears the save and starts a 2 s flash of type 2.
	 */
	public final void dialogClosed() {
		if (bossLevel) {
			gameEnded = true;
			deadTicks = 0;
			clearSavedState();
			writeRecord();
			triggerFlash(2);
			flashTimer = 2000;
		}
	}

	public final int getUnlockedLevels() {
		return bestLevel;
	}

	/**
	 * True when a saved game can be resumed.
	 */
	public final boolean canContinue() {
		if (savedLevel != -1) {
			return true;
		}

		return false;
	}

	public final void continueGame() {
		if (!canContinue()) {
			return;
		}

		lives = savedLives;
		score = savedScore;
		gameEnded = false;
		backToMenu = false;
		loadLevel(savedLevel);
	}

	private void recordProgress() {
		savedLevel = levelNumber;
		savedScore = score;
		savedLives = lives;

		if (savedLevel > bestLevel) {
			bestLevel = savedLevel;
		}

		writeRecord();
	}

	/**
	 * Field order must match loadSavedState(). The first record added is assumed to get id 1.
	 */
	private void writeRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("oddnose", true);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(output);

			dos.writeInt(savedScore);
			dos.writeInt(savedLives);
			dos.writeInt(savedLevel);
			dos.writeInt(bestLevel);

			if (store.getNumRecords() == 0) {
				store.addRecord(output.toByteArray(), 0, output.size());
			} else {
				store.setRecord(1, output.toByteArray(), 0, output.size());
			}

			store.closeRecordStore();
		} catch (Exception e) {
			// A failed write still closes the store.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

}
