/*
 * An enemy sprite run as a state machine. In state 0 it walks the spawnCoords points in order and
 * switches to 1 once the target comes within sightRadius. In state 1 it follows half a screen
 * above the target, dropping a bubble every 500 ms, and after 8000 ms it moves off to the right in
 * state 2. Zero health in state 0 or 1 leads to 3, where the fall animation plays, and then to 4.
 * Each frame update moves state, effects and bubbles forward, and paint draws them all offset by
 * cameraX and cameraY, which the caller keeps current.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy that follows a list of points, chases the target when it comes
 * near, drops bubbles while chasing and shows a health bar.
 */
public class Level extends SpriteAnimator implements GameView{

	/**
	 * Death animation, limited to frames 2 to 5; it is drawn instead of this sprite in state 3.
	 */
	public SpriteAnimator fall;
	public Image effectImage;
	/**
	 * Hit effects pushed by addEffect; state 0 replays them in a loop, while state 1 drops each
	 * one when it finishes.
	 */
	public Stack effects = new Stack();
	public int ticks ;
	public int moveSpeed;
	public int cameraX;
	public int cameraY;
	/**
	 * 0 patrol, 1 chase, 2 leaving, 3 dying, 4 dead; in state 4 paint draws only bubbles.
	 */
	public int state;
	/**
	 * pointCount comes from arrayX only, so arrayY needs at least as many entries.
	 */
	public int pointCount,pointIndex;
	public short[][] spawnCoords;
	public int barWidth; // Health bar graphic
	public int barHeight; // Health bar graphic
	public boolean drawing;
	/**
	 * Percent of the bar that is filled; 80 fills 80/100 of barWidth.
	 */
	public int health = 80;
	public int sightRadius,bodyRadius;
	public Image bubbleImage;
	public int direction;
	public long lastTime;
	public long lastSpawnTime;
	public Stack bubbles = new Stack();
	public boolean hit;

public Level(Image image,Image effectImage , Image fallImage, Image bubbleImage, 
		int startX, int startY ,short[] arrayX, short[] arrayY){
		super();
		position = new Motion();
		spawnCoords = new short[2][];
		spawnCoords[0] = arrayX;
		spawnCoords[1] = arrayY;
		pointCount = arrayX.length;
		pointIndex = 0;
		this.effectImage = effectImage;
		fall = new SpriteAnimator(fallImage, 6, 0);
		fall.setRange(2, 5);
		fall.setSprite(GameDisplay.startSprite, 1);
		super.image = image;
		frameCount = 3;
		hit = false;
		if (super.image != null) {
			frameWidth = super.image.getWidth() / frameCount;
			frameHeight = super.image.getHeight();
		}
		step = 1;
		ticks = 0;
		position.setX(startX);
		position.setY(startY);
		this.moveSpeed = 20;
		this.bodyRadius = super.frameWidth >> 1;
		// Three quarters of the screen height, e.g. 320 gives 160 + 80 = 240.
		this.sightRadius = (GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2);
		this.radius = this.bodyRadius;
		direction = 1;
		setRange(0, 2);
		// Middle frame; updateHeading picks 0 for left and 2 for right.
		index = 1;
		this.mode = 0;
		state = 0;
		// Health bar graphic
		this.barWidth = super.frameWidth >> 1;
		this.barHeight = super.frameHeight >> 4;
		// At least 3 pixels, which takes over when frameHeight is below 48.
		this.barHeight = Math.max(this.barHeight,3);
		entityKind = 41;
		this.bubbleImage = bubbleImage;
	}
	
	
	public void addEffect(int x, int y){
		SpriteAnimator effect = new SpriteAnimator(effectImage,3,0);
		effect.position.setX(x);
		effect.position.setY(y);
		effects.push(effect);
	}
	
	public void paint(Graphics g){
		int x = position.getX(), y = position.getY();
		if (state == 3 || state == 4) {
			// Dead: play the death animation once.
			if (state != 4) {
				x -= cameraX;
				y -= cameraY;
				drawing = true;
				fall.drawCurrent(g,x, y,3);
				if (fall.index == fall.maxIndex) state = 4;
			}
		}
		else {
			x -= cameraX;
			y -= cameraY;
			drawing = true;
			this.drawCurrent(g,x, y,3);
			// Centres the bar on x: with frameWidth 64 the bar is 32 wide and barX = x - 32 + 16 =
			// x - 16.
			int barX = x -(super.frameWidth >> 1) + (this.barWidth >> 1);
			int barY = y - this.barHeight - (super.frameHeight >> 1);
			// Filled part, e.g. health 50 and barWidth 32 give 16 pixels.
			int barWidth = (this.health * this.barWidth) / 100;
			g.setColor(0xFF0000);
			g.fillRect(barX, barY, barWidth, this.barHeight);
			g.setColor(0x851F1F);
			g.drawRect(barX, barY, this.barWidth, this.barHeight);
			for (int i = 0; i < effects.size(); i++) {
				SpriteAnimator effect = ((SpriteAnimator)(effects.elementAt(i)));
				effect.drawCurrent(g, effect.position.getX() - cameraX,effect.position.getY() - cameraY - (effect.frameHeight >> 1), 3);
			}
		}
		if (bubbles.size() > 0) {
			for (int i = 0; i < bubbles.size(); i++) {
				SpriteAnimator bubble = (SpriteAnimator)bubbles.elementAt(i);
				bubble.drawCurrent(g, bubble.position.getX() - cameraX, bubble.position.getY() - cameraY, 3);
			}
		}
	}

	public void updateHeading(int destinationX) {
		// Face towards the given x position
		if (destinationX - (position.getX()) > (super.frameWidth >> 2)) {
			index = 2; // Going right
		} else if (destinationX - (position.getX()) < -(super.frameWidth >> 2)) {
			index = 0; // Going left
		} else {
			index = 1;
		}
	}
	public void update(long time,int destinationX, int destinationY, Motion focus) {
		if (state == 3) {
			// Advance the death animation every 10 frames
			if ((ticks)%10 == 0) {
				if (fall.index == fall.maxIndex) state = 4;
				fall.advance();
			}
		} else {
			if (state == 0) {
				// The range check runs with sightRadius in radius, and radius is set back to
				// bodyRadius right after, so other uses see the body size.
				this.radius = this.sightRadius;
				//check to see if character in range
				if(this.isNear(destinationX,destinationY)){
					// start chasing above the target
					this.state = 1;
					updateHeading(destinationX);
					position.moveTo(destinationX, destinationY - (GameCanvas.screenHeight >> 1),this.moveSpeed);
					lastTime = time;
					lastSpawnTime = time;
				}
				// A new point is taken only after the current move has used up its steps; after
				// the last point the sprite stays put.
				if(position.stepsX==0&&position.stepsY==0&&pointIndex<pointCount){// head for the next patrol point
					position.moveTo(spawnCoords[0][pointIndex],spawnCoords[1][pointIndex],moveSpeed);
					pointIndex++;
				}
				
				this.radius = this.bodyRadius;
				
				if (this.health <= 0){
					state = 3;
				}
				for (int i = 0; i < effects.size(); i++) {
					SpriteAnimator effect = ((SpriteAnimator)(effects.elementAt(i)));
					effect.advance();
					if (effect.index >= effect.maxIndex){
						hit = false;
						// Restart the effect animation
						effect.index = 0;
					}
				}
			} else if (state == 1) {
				// lastTime is set only on entering state 1, so this times the whole chase.
				if (time - lastTime > 8000) {
					// give up the chase and leave the screen to the right
					state = 2;
					// One screen width plus a frame to the right, which places the sprite off
					// screen.
					updateHeading(position.getX() + (GameCanvas.screenWidth + this.frameWidth));
					position.moveTo(position.getX() + (GameCanvas.screenWidth + this.frameWidth), position.getY(),moveSpeed);
				} else {
					if (time - lastSpawnTime > 500) {
						SpriteAnimator bubble = new SpriteAnimator(bubbleImage, 1, 0);
						bubble.position.setX(position.getX());
						bubble.position.setY(position.getY() + (this.frameHeight >> 1));
						bubbles.push(bubble);
						lastSpawnTime = time;
					}
					updateHeading(destinationX);
					position.moveTo(destinationX,(destinationY - (GameCanvas.screenHeight >> 1)),moveSpeed);
				}
				
				if (this.health <= 0){
					// Clears pending steps so the dying sprite stays where it was hit.
					position.stepsX = position.stepsY = 0;
					state = 3;
				}
				
				for (int i = 0; i < effects.size(); i++) {
					SpriteAnimator effect = ((SpriteAnimator)(effects.elementAt(i)));
					effect.advance();
					if (effect.index >= effect.maxIndex) {
						effects.removeElementAt(i);
						i--;
					}
				}
			} 
		}
		if (bubbles.size() > 0) {
			for (int i = 0; i < bubbles.size(); i++) {
				SpriteAnimator bubble = (SpriteAnimator)bubbles.elementAt(i);
				// Bubbles fall by their own image height each update and are dropped once they are
				// more than a screen height below focus.
				bubble.position.setY(bubble.position.getY() + bubble.image.getHeight());
				bubble.updatePosition();
				if (bubble.position.getY() - focus.getY() > GameCanvas.screenHeight) {
					bubbles.removeElementAt(i);
					i--;
				}
			}
		}
		updatePosition();
		ticks++;
	}	
	
	public void setSprite(Sprite spriteParameter, int startIndexParameter) {
		super.setSprite(spriteParameter, startIndexParameter);
		// A new sprite can change the frame size, so radius and bar size are worked out again.
		if (spriteParameter != null) {
			this.bodyRadius = super.frameWidth >> 1;
			this.radius = this.bodyRadius;
			this.barWidth = super.frameWidth >> 1;
			this.barHeight = super.frameHeight >> 4;
			this.barHeight = Math.max(this.barHeight,3);
		}
	}
}
