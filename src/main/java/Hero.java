/*
 * Runs the player avatar: health, a running/dying/dead state machine, movement and contact with
 * every other entity. Key presses from setAction and clearAction only set held flags; updateFrame
 * turns them into fixed-point velocities, clamps the position to the play area, steps the Assets
 * controller, then runs checkWeaponHits (only while the controller has a target) and
 * checkCollisions over all entities in GameDisplay.taskQueues, switching on entityKind. Hits
 * change health, score, kill counts and global Game and Chaser flags. paint draws the avatar, its
 * hurt or death overlay and up to six short-lived effect sprites created by the collision code.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends SpriteAnimator implements GameView {
	/**
	 * Subtracted from y on every frame. A nonzero value also lifts the ceilingY clamp in
	 * updateFrame. It is set to 512 when a boss's energy runs out.
	 */
	public int drift;
	public int killCount;
	/**
	 * Top limit that y snaps to while drift is zero. It is not assigned in this class.
	 */
	public int ceilingY;
	public boolean weaponPicked;
	public int score;
	/**
	 * Stays -1 until the first event. Pickups then set codes 61 to 67, each stamped with
	 * lastEventTime.
	 */
	public int lastEventCode;
	public long lastEventTime;
	public boolean isDead;
	public boolean levelCleared;
	public int tileX;
	public int tileY;
	public int health;
	public boolean isClimbing;
	public boolean jumpHeld;
	public boolean crouchHeld;
	public Motion camera;
	public int actionCode;
	/**
	 * Six counters, all zeroed in the constructor. In this class only index 2 changes, once for
	 * each minion hit in checkWeaponHits.
	 */
	public int[] cooldowns;
	public Assets controller;
	public int frameCounter;
	/**
	 * Fixed six slots of one-shot effect sprites. addPickup fills the first empty slot, and paint
	 * empties a slot once its animation ends.
	 */
	public SpriteAnimator[] pickups = new SpriteAnimator[6];
	public int state;
	/**
	 * Value of frameCounter when the current hurt flash began. updateFrame times the flash from
	 * it.
	 */
	public int stateStartTick;
	public SpriteAnimator bodySprite;
	public static final int STATE_RUNNING = 0;
	public static final int STATE_DYING = 1;
	public static final int STATE_DEAD = 2;
	public int worldWidth;
	public boolean isOnScreen;
	public Image effectImage;
	public Image hitEffectImage;
	/**
	 * Acts as a flag rather than a count: addPickup sets it to 6 on every store, and paint resets
	 * it to 0 only after finding all six slots empty.
	 */
	public byte pickupCount;
	/**
	 * Velocities share the 8-fractional-bit scale of position, so 256 is one pixel per frame.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * Pre-incremented before each Squadron.tryGrab call, so every grab attempt gets a fresh id.
	 */
	public int nextId;
	public boolean movingLeft;
	public boolean movingRight;
	public boolean isHurt;

	/**
	 * The spawn x is tileX*4 and the spawn top is tileY*8 minus the sprite height. For example,
	 * tileX 20 and tileY 30 with a 16-pixel frame give moveTo(80, 224, 0).
	 */
	public Hero(int tileX, int tileY, int drift, int worldWidth, Motion cameraRef) {
		this.worldWidth = worldWidth;
		this.position = new Motion();
		Image img = null;
		// With a negative heroSpriteId the overlay uses image 39. Otherwise the overlay is built
		// without an image and then takes frame 1 of the shared hero sheet.
		if (GameDisplay.heroSpriteId < 0) {
			img = GameDisplay.loadImage((short) 39);
		}
		this.bodySprite = new SpriteAnimator(img, 8, 0);
		if (GameDisplay.heroSpriteId >= 0) {
			bodySprite.setSprite(Game.instance.heroSheet, 1);
		}
		this.state = STATE_RUNNING;
		this.velocityX = 0;
		this.velocityY = 0;
		this.isDead = false;
		this.weaponPicked = false;
		this.effectImage = Game.pickupImage;
		this.camera = cameraRef;
		// 650 is also the cap that health packs in checkCollisions restore up to.
		this.health = 650;
		this.actionCode = 0;
		super.image = GameDisplay.loadImage((short) 11);
		// The body strip holds three frames: 0 leaning left, 1 neutral, 2 leaning right.
		// updateFrame picks one from the held direction.
		this.frameCount = 3;
		this.frameWidth = super.image.getWidth() / frameCount;
		this.frameHeight = super.image.getHeight();
		this.setRange(0, frameCount - 1);
		this.mode = 0;
		this.nextId = 0;
		// Half the frame width is the contact radius passed to Enemy.collidesWith.
		this.radius = frameWidth >> 1;
		this.levelCleared = false;
		this.isHurt = false;
		this.step = 1;
		super.index = 1;
		this.tileX = tileX;
		this.tileY = tileY;
		this.position.moveTo((this.tileX * 8) >> 1, (this.tileY * 8) - this.frameHeight, 0);
		// Built after position is final because the controller is given this position and camera
		// to track.
		controller = new Assets(5, position, camera, frameHeight);
		this.drift = drift;
		this.isClimbing = false;
		this.killCount = 0;
		this.cooldowns = new int[6];
		for (int idx = 0; idx < this.cooldowns.length; idx++) {
			cooldowns[idx] = 0;
		}
		this.score = 0;
		this.hitEffectImage = GameDisplay.loadImage((short) 55);
		this.lastEventCode = -1;
		this.lastEventTime = 0;
	}

	@Override
	public void paint(Graphics g) {
		// The controller draws under the avatar normally and over it while grabbing (see the
		// second call below), so a grabbed item covers the hero.
		if (!controller.grabbing) {
			controller.paint(g);
		}
		// positions are fixed-point with 8 fractional bits
		isOnScreen = ((position.y - camera.y) >> 8) < GameCanvas.screenHeight;
		// The hurt overlay is drawn 5 pixels below the main sprite.
		if (state == STATE_RUNNING) {
			if (!controller.grabbing) {
				this.drawCurrent(g, (position.x - camera.x) >> 8,
						(position.y - camera.y) >> 8, 3);
				if (isHurt) {
					bodySprite.drawCurrent(g, (position.x - camera.x) >> 8,
							((position.y - camera.y) >> 8) + 5, 3);
				}
			}
		} else if (state == STATE_DYING) {
			// While dying, the main sprite shows only for the first four death frames. Reaching
			// frame 7 switches the state to dead here, in addition to the check in updateFrame.
			if (bodySprite.index < 4) {
				this.drawCurrent(g, (position.x - camera.x) >> 8, (position.y - camera.y) >> 8, 3);
			}
			bodySprite.drawCurrent(g, (position.x - camera.x) >> 8,
					((position.y - camera.y) >> 8) + 5, 3);
			if (bodySprite.index == 7) {
				state = STATE_DEAD;
			}
		}
		if (controller.grabbing) {
			controller.paint(g);
		}
		// Effect sprites are placed by their getX/getY values, lifted by half their height. Each
		// is advanced once per paint until it reaches maxIndex.
		if (pickupCount > 0) {
			int missing = 0;
			for (int idx = 0; idx < pickupCount; idx++) {
				SpriteAnimator pickup = pickups[idx];
				if (pickup == null) {
					missing++;
				} else {
					pickup.drawCurrent(g, pickup.position.getX() - camera.getX(),
							pickup.position.getY() - camera.getY() - (pickup.frameHeight >> 1), 3);
					if (pickup.index >= pickup.maxIndex) {
						pickups[idx] = null;
						// Raises the flag that checkCollisions tests before letting minion contact
						// on kind 14 register.
						Chaser.needsRespawn = true;
					} else {
						pickup.advance();
					}
				}
			}
			// missing only counts the first pickupCount slots. Since pickupCount is 6 whenever it
			// is nonzero, the reset happens only when every slot is empty.
			if (missing >= 6) {
				pickupCount = 0;
			}
		}
	}

	/**
	 * The controller is stepped only while running, which freezes it during the death animation.
	 */
	public void updateController() {
		if (state == STATE_RUNNING) {
			controller.step();
		}
	}

	/**
	 * Runs once per tick in a fixed order: death check, animation, vertical then horizontal
	 * motion, drift, clamps, controller update, then hit tests. The tests use the position moved
	 * on this tick.
	 */
	public void updateFrame(long now, int[] pickedWeapon, Object nearest) {
		// Catches deaths from damage that bypasses onHit, such as chaser, bubble or minion
		// contact, and starts the same death animation.
		if (health <= 0 && state == STATE_RUNNING) {
			state = STATE_DYING;
			crouchHeld = false;
			jumpHeld = false;
			movingLeft = false;
			movingRight = false;
			bodySprite.index = 0;
			bodySprite.setRange(0,
					bodySprite.frameCount - 1);
			bodySprite.step = 1;
			bodySprite.mode = 0;
		}
		if (state == STATE_DYING) {
			// The death animation advances one frame every 10 ticks. Once it reaches maxIndex, the
			// state becomes dead.
			if ((frameCounter % 10) == 0) {
				if (bodySprite.index == bodySprite.maxIndex) {
					state = STATE_DEAD;
				}
				bodySprite.advance();
			}
		} else if (isHurt) {
			// The hurt flash lasts while (frameCounter - stateStartTick) / 3 is at most 5. For
			// example, if it starts at tick 100, tick 117 gives 5 and keeps it, and tick 118 gives
			// 6 and clears it. The overlay steps every third tick.
			int chargeElapsed = (frameCounter - stateStartTick) / 3;
			if (chargeElapsed > 5) {
				isHurt = false;
			} else {
				if ((frameCounter % 3) == 0) {
					bodySprite.advance();
				}
			}
		}
		// Resets to the neutral frame every tick. The horizontal branch below chooses the left or
		// right frame.
		super.index = 1;
		isClimbing = false;
		// Holding up accelerates upward by 512 per tick, stopping at -1024 (0, -512, -1024), while
		// below ceilingY or while drifting. Otherwise the hero is pinned to ceilingY.
		if (jumpHeld) {
			if (drift != 0
					|| (position.getY() - camera.getY()) > (ceilingY - camera.getY())) {
				velocityY -= (velocityY <= -1024 ? 0 : 512);
				isClimbing = true;
			} else {
				position.setY(ceilingY);
				velocityY = 0;
			}
		} else if (crouchHeld) {
			// Holding down accelerates downward by 512 per tick until the top reaches panelHeight
			// on screen, where the hero is pinned.
			if (((position.y - camera.y) >> 8) < GameCanvas.panelHeight) {
				velocityY += 512;
			} else {
				position.setY(GameCanvas.panelHeight + camera.getY());
				velocityY = 0;
			}
		} else if (drift != 0
				|| (position.getY() - camera.getY()) > (ceilingY - camera.getY())) {
			if (drift == 0
					&& (position.getY() - camera.getY()) > GameCanvas.panelHeight) {
				position.setY(GameCanvas.panelHeight + camera.getY());
				velocityY = 0;
			} else if (velocityY > 0) {
				velocityY -= 512;
			} else if (velocityY < 0) {
				velocityY += 512;
			}
		} else {
			position.setY(ceilingY);
			velocityY = 0;
		}
		// Adds velocityY unchanged to the fixed-point y, so 512 moves two pixels.
		position.y += ((velocityY * 256) >> 8);
		// Horizontal speed grows by 256 per tick toward a limit of 2048 (8 pixels), and is zeroed
		// when pushing against marginY or footerY.
		if (movingLeft) {
			super.index = 0;
			velocityX -= (velocityX <= -2048 ? 0 : 256);
			if (position.getX() <= GameCanvas.marginY) {
				velocityX = 0;
			}
		} else if (movingRight) {
			super.index = 2;
			velocityX += (velocityX >= 2048 ? 0 : 256);
			if (position.getX() >= GameCanvas.footerY) {
				velocityX = 0;
			}
		} else {
			// With no direction held, friction of 256 per tick applies inside the bounds. At
			// either bound the speed is zeroed.
			if (position.getX() > GameCanvas.marginY
					&& position.getX() < GameCanvas.footerY) {
				if (velocityX > 0) {
					velocityX -= 256;
				} else if (velocityX < 0) {
					velocityX += 256;
				}
			} else {
				velocityX = 0;
			}
		}
		position.x += ((velocityX * 256) >> 8);
		// Hard clamp after moving, so a fast step cannot pass either horizontal bound.
		if (position.getX() >= GameCanvas.footerY) {
			position.setX(GameCanvas.footerY);
		}
		if (position.getX() <= GameCanvas.marginY) {
			position.setX(GameCanvas.marginY);
		}
		// Drift pushes the hero upward every tick. After a boss falls, drift is 512, which is two
		// pixels per tick.
		position.y -= drift * 256 >> 8;
		if (((position.y - camera.y) >> 8) > GameCanvas.panelHeight) {
			position.setY(GameCanvas.panelHeight + camera.getY());
		}
		// A grabbed sprite is kept on the hero's position before the controller updates.
		if (controller.grabbing) {
			controller.grabSprite.position.setX(position.getX());
			controller.grabSprite.position.setY(position.getY());
		}
		controller.update(now, position);
		updatePosition();
		// Weapon hits are tested only while the controller reports a target. Body contact is
		// tested on every tick.
		if (controller.hasTarget()) {
			checkWeaponHits(pickedWeapon, null, now);
		}
		checkCollisions(pickedWeapon, null, now);
		frameCounter++;
	}

	/**
	 * If all six slots are occupied, the new effect is dropped.
	 */
	private void addPickup(SpriteAnimator newItem) {
		for (int idx = 0; idx < 6; idx++) {
			if (pickups[idx] == null) {
				pickups[idx] = newItem;
				pickupCount = 6;
				return;
			}
		}
	}

	/**
	 * Scans every queue and entity, switching on entityKind. When an entity is removed, idx is
	 * decremented so the element that moves into its slot is not skipped. Godmode restores health
	 * only after all damage is applied.
	 */
	public void checkCollisions(int[] pickedWeapon, Object nearest, long now) {
		int idx;
		SpriteAnimator entity;
		if (isDead) {
			return;
		}
		for (int groupIdx = 0; groupIdx < GameDisplay.taskQueues.length; groupIdx++) {
			for (idx = 0; idx < GameDisplay.taskQueues[groupIdx].size(); idx++) {
				Object obj = GameDisplay.taskQueues[groupIdx].elementAt(idx);
				int flag = ((SpriteAnimator) obj).entityKind;
				switch (flag) {
				case 1: {
					Enemy creep = (Enemy) obj;
					// While grabbing, touching an enemy downs it (state 4). The kill is counted
					// only the first time an enemy enters state 4.
					if (controller.grabbing) {
						if (controller.grabSprite.isNear(creep.position.getX(),
								creep.position.getY())) {
							if (creep.state != 4) {
								killCount++;
							}
							creep.state = 4;
						}
					} else if (creep.state != 6) {
						if (creep.state != 7) {
							if (creep.state != 4) {
								if (creep.collidesWith(position.getX(),
										position.getY(), radius)) {
									if (creep.state != 7) {
										onHit();
									}
								}
							}
						}
					}
					break;
				}
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
				case 51:
				case 52: {
					// Pickups are collected only while running.
					if (state == STATE_RUNNING) {
						Hazard hazard = (Hazard) obj;
						if (isNear(hazard.position.getX(), hazard.position.getY())) {
							if (((SpriteAnimator) obj).entityKind == 3) {
								// Kind 3 restores 130 health, capped at 650, and records event 67.
								health = Math.min(650, health + 130);
								if (Robinsons.tipsOn) {
									Game.achievements[4] = true;
								}
								lastEventCode = 67;
								lastEventTime = System.currentTimeMillis();
							} else if (((SpriteAnimator) obj).entityKind == 8) {
								// Kind 8 starts a grab, playing grab frames 4 to 7 from now, and
								// records event 66.
								controller.grabbing = true;
								controller.grabSprite.index = 4;
								controller.grabSprite.setRange(4, 7);
								controller.grabTime = System.currentTimeMillis();
								if (Robinsons.tipsOn) {
									Game.achievements[5] = true;
								}
								lastEventCode = 66;
								lastEventTime = System.currentTimeMillis();
							} else {
								if (Robinsons.tipsOn) {
									Game.achievements[1] = true;
								}
								// Other kinds hand their value to the caller through
								// pickedWeapon[0]. Event codes follow the kind: 4 to 6 give 61 to
								// 63 and 51 to 52 give 64 to 65, so kind 5 gives 62 and kind 52
								// gives 65.
								pickedWeapon[0] = hazard.value;
								weaponPicked = true;
								hazard.triggered = true;
								if (hazard.entityKind >= 4
										&& hazard.entityKind <= 6) {
									lastEventCode = 61 + (hazard.entityKind - 4);
									lastEventTime = System.currentTimeMillis();
								} else {
									lastEventCode = 64 + (hazard.entityKind - 51);
									lastEventTime = System.currentTimeMillis();
								}
							}
							// Kinds 3 and 8 are always consumed. Weapon pickups leave the queue
							// only when marked removable.
							if (((SpriteAnimator) obj).entityKind == 3
									|| ((SpriteAnimator) obj).entityKind == 8) {
								GameDisplay.taskQueues[groupIdx]
										.removeElementAt(idx);
								idx--;
							} else if (hazard.removable) {
								GameDisplay.taskQueues[groupIdx].removeElementAt(idx);
								idx--;
							}
						}
					}
					break;
				}
				case 11:
				case 14: {
					Chaser chaser = (Chaser) obj;
					if (chaser.entityKind == 14) {
						for (int bodyIdx = 0; bodyIdx < chaser.minions.length; bodyIdx++) {
							// Only the first minion contact counts: it sets Chaser.frozen, which
							// blocks further contacts until that flag is cleared.
							if (!Chaser.frozen && !Chaser.needsRespawn) {
								if (isNear(chaser.minions[bodyIdx].position.getX(),
										chaser.minions[bodyIdx].position.getY())) {
									Chaser.frozen = true;
									health -= 75;
									shakeScreen();
									SpriteAnimator pickupEntry = new SpriteAnimator(
											effectImage, 3, 0);
									pickupEntry.position
											.setX(chaser.minions[bodyIdx].position.getX());
									pickupEntry.position.setY(chaser.minions[bodyIdx].position
											.getY());
									addPickup(pickupEntry);
								}
							}
						}
					}
					// An attacking chaser (nonzero state, frameIndex at least 2) lined up with the
					// hero drains 2 health per tick. A new effect is added only when none are
					// showing.
					if (chaser.state != 0
							&& chaser.frameIndex >= 2
							&& isAlignedX(chaser.position.getX())) {
						shakeScreen();
						GameCanvas.vibrate(300);
						health -= 2;
						if (pickupCount == 0) {
							SpriteAnimator pickupEntry = new SpriteAnimator(
									effectImage, 3, 0);
							pickupEntry.position.setX(position.getX());
							pickupEntry.position.setY(position.getY());
							addPickup(pickupEntry);
						}
					}
					break;
				}
				case 12: {
					Chaser chaser = (Chaser) obj;
					if (chaser.state != 0) {
						// A kind-12 chaser hurts only in animation frames 3 and 4.
						if (chaser.index == 3 || chaser.index == 4) {
							if (isNear(chaser.position.getX(), chaser.position.getY())) {
								shakeScreen();
								GameCanvas.vibrate(300);
								health -= 10;
							}
						}
					}
					break;
				}
				case 13: {
					Chaser chaser = (Chaser) obj;
					if (chaser.state != 0) {
						if (chaser.frameIndex >= 2) {
							int turretTipX;
							int turretTipY;
							// The damaging point is the turret's left edge when facing right and
							// its right edge otherwise, at half the turret's height above its y.
							if (chaser.facingRight) {
								turretTipX = chaser.turret.position.getX();
								turretTipY = chaser.turret.position.getY()
										- (chaser.turret.frameHeight >> 1);
							} else {
								turretTipX = chaser.turret.position.getX() + chaser.turret.frameWidth;
								turretTipY = chaser.turret.position.getY()
										- (chaser.turret.frameHeight >> 1);
							}
							if (isNear(turretTipX, turretTipY)) {
								shakeScreen();
								GameCanvas.vibrate(300);
								health -= 10;
							}
						}
					}
					break;
				}
				case 41: {
					Level phase = (Level) obj;
					// Each bubble that touches the hero is removed and costs 25 health. bubbleIdx
					// steps back so the next bubble is not skipped.
					for (int bubbleIdx = 0; bubbleIdx < phase.bubbles.size(); bubbleIdx++) {
						entity = (SpriteAnimator) phase.bubbles.elementAt(bubbleIdx);
						if (isNear(entity.position.getX(), entity.position.getY())) {
							phase.bubbles.removeElementAt(bubbleIdx);
							bubbleIdx--;
							shakeScreen();
							GameCanvas.vibrate(300);
							health -= 25;
						}
					}
					break;
				}
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47: {
					Minion tail = (Minion) obj;
					// Minion bodies cannot hurt the hero while it is grabbing. collected stops the
					// rest of a chain's bodies from hitting on the same contact.
					if (!controller.grabbing) {
						for (int bodyIdx = 0; bodyIdx < tail.bodies.length; bodyIdx++) {
							if (!tail.collected) {
								if (isNear(tail.bodies[bodyIdx].position.getX(),
										tail.bodies[bodyIdx].position.getY())) {
									tail.collected = true;
									health -= 100;
									shakeScreen();
									SpriteAnimator pickupEntry = new SpriteAnimator(
											effectImage, 3, 0);
									pickupEntry.position
											.setX(tail.bodies[bodyIdx].position.getX());
									pickupEntry.position
											.setY(tail.bodies[bodyIdx].position.getY());
									addPickup(pickupEntry);
								}
							}
						}
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		// Godmode sets health to 800, above the normal 650 cap, after all damage is applied.
		if (Game.godMode) {
			health = 800;
		}
	}

	/**
	 * Fills Game.shakeX and shakeY with random offsets below one 32nd of the screen size. Even
	 * slots flip x and odd slots flip y. A 240-wide screen gives 240>>5 = 7, so x offsets range
	 * over 0 to 6. Screen sizes under 32 make the modulo divide by zero.
	 */
	public void shakeScreen() {
		Game.shaking = true;
		Game.shakeTime = 0;
		for (int shakeIdx = 0; shakeIdx < Game.shakeX.length; shakeIdx++) {
			Game.shakeX[shakeIdx] = Math.abs(GameDisplay.random.nextInt() % (GameCanvas.screenWidth >> 5));
			Game.shakeY[shakeIdx] = Math.abs(GameDisplay.random.nextInt() % (GameCanvas.screenHeight >> 5));
			if (shakeIdx % 2 == 0) {
				Game.shakeX[shakeIdx] = -Game.shakeX[shakeIdx];
			} else {
				Game.shakeY[shakeIdx] = -Game.shakeY[shakeIdx];
			}
		}
	}

	/**
	 * laneIndex must be a valid index in queue 2. When that queue extends past limit, only kind-40
	 * walkers in queue 0 between the lower edge of the entry at limit and the bottom of the target
	 * get showFront. Otherwise every kind-40 walker above the target's bottom gets it.
	 */
	public void flagBlockers(int laneIndex, int limit) {
		SpriteAnimator front;
		SpriteAnimator targetSquad = (Minion) GameDisplay.taskQueues[2].elementAt(laneIndex);
		if (GameDisplay.taskQueues[2].size() > limit) {
			int limitTop = ((SpriteAnimator) GameDisplay.taskQueues[2].elementAt(limit)).position.getY();
			for (int actorIdx = 0; actorIdx < GameDisplay.taskQueues[0].size(); actorIdx++) {
				SpriteAnimator obstacle = (SpriteAnimator) GameDisplay.taskQueues[0].elementAt(actorIdx);
				if (obstacle.entityKind == 40
						&& obstacle.position.getY() > limitTop + targetSquad.frameHeight
						&& obstacle.position.getY() < targetSquad.position.getY() + targetSquad.frameHeight) {
					((Walker) obstacle).showFront = true;
				}
			}
		} else {
			for (int actorIdx = 0; actorIdx < GameDisplay.taskQueues[0].size(); actorIdx++) {
				front = (SpriteAnimator) GameDisplay.taskQueues[0].elementAt(actorIdx);
				if (front.entityKind == 40
						&& front.position.getY() < targetSquad.position.getY() + targetSquad.frameHeight) {
					((Walker) front).showFront = true;
				}
			}
		}
	}

	/**
	 * Tests the controller's held weapon and its squadrons against each entity. Several branches
	 * detach or deactivate squadron actors as a side effect. A board snap in case 9 returns at
	 * once, skipping every later entity for the rest of this tick.
	 */
	public void checkWeaponHits(int[] pickedWeapon, Stack pathStack, long now) {
		int idx;
		if (isDead) {
			return;
		}
		for (int groupIdx = 0; groupIdx < GameDisplay.taskQueues.length; groupIdx++) {
			for (idx = 0; idx < GameDisplay.taskQueues[groupIdx].size(); idx++) {
				Object obj = GameDisplay.taskQueues[groupIdx].elementAt(idx);
				int flag = ((SpriteAnimator) obj).entityKind;
				switch (flag) {
				case 1:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47: {
					SpriteAnimator entity = (SpriteAnimator) obj;
					// Minions count only while free. Enemies already in states 4, 5 or 6 are
					// skipped.
					if (entity.entityKind >= 42
							&& entity.entityKind <= 47
							&& !((Minion) entity).free) {
						break;
					}
					if (entity.entityKind == 1
							&& (((Enemy) entity).state == 6
									|| ((Enemy) entity).state == 5 || ((Enemy) entity).state == 4)) {
						break;
					}
					boolean hit = false;
					if (entity.entityKind == 1) {
						// An enemy's hit rule is overwritten with the current grabType, so it
						// always follows the weapon in hand. Minions keep their own value.
						entity.weakness = controller.grabType;
					}
					switch (entity.weakness) {
					// Rule 0: the first active actor of a mode-0 squadron that touches the entity,
					// with x shifted left by half the entity width, scores a hit and is detached.
					case 0: {
						if (controller.squadrons.size() > 0) {
							for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
								Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
								if (train.mode == 0) {
									for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
										if (!hit && train.actorActive[trainBodyIdx]
												&& entity.isNear(
														train.actors[trainBodyIdx].position.getX() - (entity.frameWidth >> 1),
														train.actors[trainBodyIdx].position.getY())) {
											train.detach(trainBodyIdx);
											hit = true;
										}
									}
								}
							}
						}
						break;
					}
					case 1: {
						if (controller.squadrons.size() > 0) {
							for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
								Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
								if (train.mode == 1) {
									for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
										if (train.actorActive[trainBodyIdx] && !hit) {
											// Rule 1: detached actors hit through their tail's
											// radius only while the tail is on frame 0 and stay as
											// they are. Attached actors hit on contact and are
											// then detached.
											if (train.detached[trainBodyIdx]) {
												if (entity.isWithin(
														train.actors[trainBodyIdx].position.getX() - (entity.frameWidth >> 1),
														train.actors[trainBodyIdx].position.getY(),
														(entity.frameWidth >> 1) + (train.tails[trainBodyIdx].frameWidth >> 1))
														&& train.tails[trainBodyIdx].index == 0) {
													hit = true;
												}
											} else if (entity.isNear(
													train.actors[trainBodyIdx].position.getX() - (entity.frameWidth >> 1),
													train.actors[trainBodyIdx].position.getY())) {
												hit = true;
												train.detach(trainBodyIdx);
											}
										}
									}
								}
							}
						}
						break;
					}
					case 2: {
						// Rule 2: the held type-2 weapon hits entities above the hero within menuY
						// of a point one entity-height above the hero.
						if (controller.holding
								&& controller.grabType == 2
								&& entity.position.getY() < position.getY()
								&& entity.isWithin(position.getX(),
										position.getY() - entity.frameHeight, GameCanvas.menuY)) {
							hit = true;
						}
						break;
					}
					case 3: {
						// Rule 3 counts mode-3 squadrons. An actor that touches the entity hits
						// and is spent. Actors aimed at a downed enemy release their grab.
						// Otherwise the first grab-capable enemy is offered to tryGrab. With no
						// mode-3 squadron, reservedCount becomes -1.
						int squadrons = 0;
						if (controller.squadrons.size() > 0) {
							for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
								Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
								if (train.mode == 3) {
									squadrons++;
									boolean grab = false;
									for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
										if (train.actorActive[trainBodyIdx]
												&& entity.isNear(train.actors[trainBodyIdx].position.getX(),
														train.actors[trainBodyIdx].position.getY())) {
											hit = true;
											train.detach(trainBodyIdx);
											train.grabbed[trainBodyIdx] = false;
											train.actorActive[trainBodyIdx] = false;
											entity.reservedCount = 1;
										} else if (entity.entityKind == 1
												&& (((Enemy) entity).state == 6
														|| ((Enemy) entity).state == 5 || ((Enemy) entity).state == 4)) {
											train.grabbed[trainBodyIdx] = false;
											train.actorActive[trainBodyIdx] = false;
											train.grabX[trainBodyIdx] = 0;
											train.grabY[trainBodyIdx] = 0;
											train.grabTime[trainBodyIdx] = 0;
										} else if (entity.entityKind == 1
												&& ((Enemy) entity).canGrab && !grab) {
											grab = train.tryGrab((SpriteAnimator) obj,
													trainBodyIdx, ++nextId);
											if (grab) {
												entity.reservedCount = 1;
											}
										}
									}
								}
							}
						}
						if (squadrons == 0) {
							entity.reservedCount = -1;
						}
						break;
					}
					case 5: {
						// Rule 5: the held beam hits when the entity is in the controller's
						// vertical range and lined up horizontally with the hero.
						if (controller.holding
								&& controller.grabType == 5
								&& controller.inRange(entity.position.getY(), position.getY())
								&& entity.isAlignedX(position.getX() - (entity.frameWidth >> 1))) {
							hit = true;
						}
						break;
					}
					default: {
						break;
					}
					}
					if (hit) {
						// A minion hit flags blockers, clears free, adds 351 score and queues a
						// random effect index from 0 to 3. An enemy hit downs it and counts a
						// kill.
						if (entity.entityKind >= 42
								&& entity.entityKind <= 47) {
							flagBlockers(idx, idx + 1);
							((Minion) entity).free = false;
							cooldowns[2]++;
							if (Robinsons.tipsOn) {
								Game.achievements[3] = true;
							}
							Game.pickIndex = Math.abs(GameDisplay.random.nextInt() % 4);
							Game.effectPending = true;
							Game.eventTime = now;
							score += 351;
						} else if (entity.entityKind == 1) {
							((Enemy) entity).state = 4;
							entity.reservedCount = 1;
							killCount++;
							Game.pickIndex = Math.abs(GameDisplay.random.nextInt() % 4);
							Game.effectPending = true;
							Game.eventTime = now;
							if (Robinsons.tipsOn) {
								Game.achievements[2] = true;
							}
						}
					}
					break;
				}
				case 9: {
					Board board = (Board) obj;
					// Checks each of the three board slots for the held beam and for squadron
					// actors that land on it.
					for (int supportIdx = 0; supportIdx < 3; supportIdx++) {
						if (controller.holding && controller.grabType == 5) {
							if (position.getX() >= board.slots[supportIdx].position.getX()
									&& position.getX() <= board.slots[supportIdx].position.getX()
													+ board.slots[supportIdx].frameWidth) {
								// Over a type-4 slot the beam length becomes 13, the value that
								// lets the beam drain chasers below.
								if (board.slots[supportIdx].type == 4) {
									controller.beamLength = 13;
								} else {
									if (board.slotIndexAtX(
											position.getX() + (board.slots[supportIdx].frameWidth >> 1),
											controller.grabType) >= 0) {
										// Beam length is the gap from the board to the hero's top
										// in beam pieces, minus one. For example, hero y 300,
										// frameHeight 20 and board y 100 give 180. With 20-high
										// pieces that is 180/20 - 1 = 8.
										int snapDiff = position.getY() - frameHeight - board.position.getY();
										controller.stage = 3;
										controller.beamLength = (snapDiff / controller.beamPiece.frameHeight) - 1;
									}
								}
							} else {
								if (position.getX() < board.slots[0].position.getX()
										|| position.getX() > board.slots[2].position.getX() + board.slots[2].frameWidth) {
									int snapDiff = position.getY() - frameHeight - board.position.getY();
									controller.stage = 3;
									controller.beamLength = (snapDiff / controller.beamPiece.frameHeight) - 1;
								}
							}
						}
						if (controller.squadrons.size() > 0) {
							for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
								Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
								for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
									if (train.actors[trainBodyIdx].position.getX()
											>= board.slots[supportIdx].position.getX()
											&& train.actors[trainBodyIdx].position.getX()
													<= board.slots[supportIdx].position.getX()
													+ board.slots[supportIdx].frameWidth
											&& board.slots[supportIdx].type != 4) {
										// A mode-0 squadron whose actor's foot (y plus twice its
										// height) finds a slot snaps actors 0 to 2 onto that slot.
										// This needs at least three actors.
										if (train.mode == 0) {
											int foot = train.actors[trainBodyIdx].position.getY()
													+ (2 * train.actors[trainBodyIdx].frameHeight);
											int slotIdx = board.slotIndexAt(
													train.actors[trainBodyIdx].position.getX()
															+ (train.actors[trainBodyIdx].frameWidth >> 1),
													foot, 0);
											if (slotIdx >= 0) {
												train.actors[0].position.y = board.slots[slotIdx].position.y;
												train.actors[1].position.y = board.slots[slotIdx].position.y;
												train.actors[2].position.y = board.slots[slotIdx].position.y;
												train.detach(0);
												train.detach(1);
												train.detach(2);
												return;
											}
										} else if (train.mode == 1) {
											int foot = train.actors[trainBodyIdx].position.getY()
													+ (2 * train.actors[trainBodyIdx].frameHeight);
											int slotIdx = board.slotIndexAt(
													train.actors[trainBodyIdx].position.getX()
															+ (train.actors[trainBodyIdx].frameWidth >> 1),
													foot, 1);
											if (slotIdx >= 0) {
												train.actors[trainBodyIdx].position.y = board.slots[slotIdx].position.y;
												train.detach(trainBodyIdx);
											}
										}
									}
									// Actors outside the span from dispenser 0 to dispenser 3 and
									// above dispenser 0's bottom are detached in either mode.
									if ((train.actors[trainBodyIdx].position.getX() < board.dispensers[0].position.getX()
											|| train.actors[trainBodyIdx].position.getX() > board.dispensers[3].position.getX())
											&& train.actors[trainBodyIdx].position.getY()
													< board.dispensers[0].position.getY()
													+ board.dispensers[0].frameHeight) {
										if (train.mode == 0) {
											train.detach(trainBodyIdx);
										} else if (train.mode == 1) {
											train.detach(trainBodyIdx);
										}
									}
								}
							}
						}
					}
					break;
				}
				case 11:
				case 12:
				case 13:
				case 14: {
					Chaser chaser = (Chaser) obj;
					// No damage reaches chasers until Chaser.fightStarted is set.
					if (!Chaser.fightStarted) {
						break;
					}
					// A full-length beam (13) lined up with the chaser drains one energy per tick.
					// Energy below 176 raises Game.lowEnergy.
					if (controller.holding
							&& controller.beamLength == 13
							&& controller.grabType == 5
							&& chaser.isAlignedX(position.getX())) {
						chaser.energy--;
						if (chaser.energy < 176) {
							Game.lowEnergy = true;
						}
					}
					if (controller.squadrons.size() > 0) {
						for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
							Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
							for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
								if (!train.detached[trainBodyIdx]) {
									switch (train.mode) {
									// Each attached actor that touches the chaser takes off 8
									// energy, gets its tail swapped for the hit effect, and is
									// detached.
									case 0: {
										if (chaser.isNear(train.actors[trainBodyIdx].position.getX(),
												train.actors[trainBodyIdx].position.getY())) {
											if (!train.detached[trainBodyIdx]) {
												chaser.energy -= 8;
												if (chaser.energy < 176) {
													Game.lowEnergy = true;
												}
												train.tails[trainBodyIdx] = new SpriteAnimator(
														hitEffectImage, 3, 0);
												train.detach(trainBodyIdx);
											}
										}
										break;
									}
									case 1: {
										if (!train.detached[trainBodyIdx]
												&& chaser.isNear(train.actors[trainBodyIdx].position.getX(),
														train.actors[trainBodyIdx].getTop())) {
											chaser.energy -= 8;
											if (chaser.energy < 176) {
												Game.lowEnergy = true;
											}
											train.tails[trainBodyIdx] = new SpriteAnimator(
													hitEffectImage, 3, 0);
											train.detach(trainBodyIdx);
										}
										break;
									}
									default: {
										break;
									}
									}
								}
							}
						}
					}
					// At zero energy the level is cleared once: active is cleared, kinds 11 and 13
					// are moved off to the left, and drift starts floating the hero upward.
					if (chaser.energy <= 0 && chaser.active) {
						levelCleared = true;
						chaser.active = false;
						if (chaser.entityKind != 12 && chaser.entityKind != 14) {
							chaser.position.moveXTo(-100, 100);
						}
						drift = 512;
					}
					break;
				}
				case 41: {
					Level phase = (Level) obj;
					// The beam takes 1 health per tick and the type-2 weapon takes 8, each adding
					// 468 score. Falling from positive to zero or below reverses the fall
					// animation from 2 to 0.
					if (controller.grabType == 5) {
						if (phase.state != 4
								&& controller.inRange(phase.position.getY(), position.getY())
								&& phase.isAlignedX(position.getX())) {
							score += 468;
							int before = phase.health;
							phase.health--;
							if (before > 0 && phase.health <= 0) {
								phase.fall.setRange(2, 0);
								phase.fall.step = -1;
							}
						}
					} else if (controller.grabType == 2) {
						if (phase.state != 4 && phase.isWithin(position.getX(), position.getY(),
								GameCanvas.menuY)) {
							score += 468;
							int before = phase.health;
							phase.health -= 8;
							if (before > 0 && phase.health <= 0) {
								phase.fall.setRange(2, 0);
								phase.fall.step = -1;
							}
						}
					}
					for (int trainIdx = 0; trainIdx < controller.squadrons.size(); trainIdx++) {
						Squadron train = (Squadron) controller.squadrons.elementAt(trainIdx);
						for (int trainBodyIdx = 0; trainBodyIdx < train.actors.length; trainBodyIdx++) {
							switch (train.mode) {
							// Mode 0 and 3 actors that touch the target take off 8 and leave an
							// effect, then are deactivated. These hits skip the fall-animation
							// check above.
							case 0:
							case 3: {
								if (phase.state != 4 && phase.state != 3 && train.actorActive[trainBodyIdx]
										&& phase.isNear(train.actors[trainBodyIdx].position.getX(),
												train.actors[trainBodyIdx].position.getY())) {
									score += 468;
									phase.health -= 8;
									phase.addEffect(train.actors[trainBodyIdx].position.getX(),
											train.actors[trainBodyIdx].position.getY());
									train.actorActive[trainBodyIdx] = false;
								}
								break;
							}
							case 1: {
								if (phase.state != 4 && phase.state != 3 && train.actorActive[trainBodyIdx]) {
									if (train.detached[trainBodyIdx]) {
										// A detached tail on frame 0 deals damage on each tick it
										// stays near. The target's y is passed relative to the
										// camera.
										if (train.tails[trainBodyIdx].isNear(phase.position.getX(),
												phase.position.getY() - camera.getY())
												&& train.tails[trainBodyIdx].index == 0) {
											score += 468;
											phase.health -= 8;
										}
									} else if (phase.isNear(train.actors[trainBodyIdx].position.getX(),
											train.actors[trainBodyIdx].getTop())) {
										score += 468;
										phase.health -= 8;
										train.detach(trainBodyIdx);
									}
								}
								break;
							}
							default: {
								break;
							}
							}
						}
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * Ignored once dead or dying. Every code is forwarded to the controller first. Arrow keys and
	 * keypad 4, 6, 2 and 8 set opposing flags exclusively, so the latest direction wins.
	 */
	public void setAction(int code) {
		if (isDead || state == STATE_DYING) {
			return;
		}
		actionCode = code;
		controller.press(code);
		if (code == Canvas.LEFT || code == Canvas.KEY_NUM4) {
			movingRight = false;
			movingLeft = true;
		}
		if (code == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
			movingLeft = false;
			movingRight = true;
		}
		if (code == Canvas.UP || code == Canvas.KEY_NUM2) {
			crouchHeld = false;
			jumpHeld = true;
		}
		if (code == Canvas.DOWN || code == Canvas.KEY_NUM8) {
			jumpHeld = false;
			crouchHeld = true;
		}
	}

	/**
	 * Clears only the flag for the released key. A key pressed before it and still held is not
	 * restored.
	 */
	public void clearAction(int code) {
		if (isDead || state == STATE_DYING) {
			return;
		}
		actionCode = 0;
		controller.release(code);
		if (code == Canvas.LEFT || code == Canvas.KEY_NUM4) {
			movingLeft = false;
		}
		if (code == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
			movingRight = false;
		}
		if (code == Canvas.DOWN || code == Canvas.KEY_NUM8) {
			crouchHeld = false;
		}
		if (code == Canvas.UP || code == Canvas.KEY_NUM2) {
			jumpHeld = false;
		}
	}

	/**
	 * Ignored while dying, dead or in godmode, so this path costs exactly 10 health per call.
	 */
	public void onHit() {
		if (state == STATE_DYING || state == STATE_DEAD
				|| Game.godMode) {
			return;
		}
		health -= 10;
		if (health <= 0) {
			// scatter the remaining enemies alternately left and right of the screen centre
			int direction = -1;
			int spread = 0;
			// On death every kind-1 enemy is set to state 6. Those in states 1 to 3 first fly up
			// 100 to alternating sides of centre: offsets 0, +15, -15, +30, -30, with speed 40 +
			// spread/2. Past the screen width the spread resets to half the width minus 7.
			for (int groupIdx = 0; groupIdx < GameDisplay.taskQueues.length; groupIdx++) {
				int groupSize = GameDisplay.taskQueues[groupIdx].size();
				for (int idx = 0; idx < groupSize; idx++) {
					Object obj = GameDisplay.taskQueues[groupIdx].elementAt(idx);
					if (((SpriteAnimator) obj).entityKind == 1) {
						Enemy creep = (Enemy) obj;
						if (creep.state == 2 || creep.state == 1 || creep.state == 3) {
							creep.position.moveTo((GameCanvas.screenWidth >> 1) + (direction * spread),
											creep.position.getY() - 100,
											40 + (spread / 2));
							direction *= -1;
							if (direction > 0) {
								spread += 15;
								if (spread < 0 || spread > GameCanvas.screenWidth) {
									spread = (GameCanvas.screenWidth >> 1) - 7;
								}
							}
						}
						creep.state = 6;
					}
				}
			}
			// Restarts the death animation from frame 0 over all body frames, as in updateFrame.
			if (state != STATE_DYING) {
				bodySprite.index = 0;
				bodySprite.setRange(0, bodySprite.frameCount - 1);
				bodySprite.step = 1;
				bodySprite.mode = 0;
			}
			state = STATE_DYING;
			crouchHeld = false;
			jumpHeld = false;
			movingLeft = false;
			movingRight = false;
			isHurt = false;
		} else if (!isHurt) {
			isHurt = true;
			stateStartTick = frameCounter;
			shakeScreen();
			bodySprite.index = 0;
			bodySprite.setRange(0, 2);
			bodySprite.step = 1;
			bodySprite.mode = 2;
		}
	}
}
