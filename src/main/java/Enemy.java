import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A creep that the boss sends along a path: it appears (state 5, it hurts but
// cannot be shot yet), follows its path (1), then either chases its target (2)
// or leaves downwards (3). Shot (4) or spent on the hero (7) it bursts; when
// the hero dies it is scattered (6).
public class Enemy extends SpriteAnimator implements GameView {
    public int spawnState, state;
    public boolean canGrab;
    public boolean touched;
    public int chance, pathIndex, chaseTime;
    public short[] pathX, pathY;
    public Image overlay;
    public SpriteAnimator target;

    public Enemy(Image body, Image overlay, int x, int y, int chance, short[] pathX, short[] pathY, boolean canGrab) {
        super(body, 3, 1);
        this.overlay = overlay;
        this.chance = chance;
        this.pathX = pathX;
        this.pathY = pathY;
        this.canGrab = canGrab;
        entityKind = 1;
        reservedCount = -1;
        position.setX(x);
        position.setY(y);
        state = 5;
    }

    public void setTarget(SpriteAnimator target) {
        this.target = target;
    }

    public boolean collidesWith(int x, int y, int r) {
        // The hit is kept in touched, so the next update turns the creep into a burst.
        touched = isWithin(x, y, r + radius);
        return touched;
    }

    // Steps the creep; false once it is gone.
    public boolean update() {
        advance();
        updatePosition();
        // Still means the last moveTo has run out on both axes.
        boolean still = position.stepsX == 0 && position.stepsY == 0;
        // A touch overrides every state but a burst or a scatter, so even a spawning creep is
        // spent on the hero.
        if (touched && state != 4 && state != 6) {
            state = 7;
        }
        switch (state) {
        case 5:
            // The creep leaves spawning on its 11th step.
            if (++spawnState > 10) {
                state = 1;
            }
            break;
        case 1:
            if (still) {
                if (pathIndex < pathX.length) {
                    // pathX is read before pathIndex++ runs, so both coordinates come from the
                    // same point.
                    position.moveTo(pathX[pathIndex], pathY[pathIndex++], 20);
                } else if (chance > 50) {
                    state = 2;
                } else {
                    leave();
                }
            }
            break;
        case 2:
            // The chase re-aims at the target on steps 1, 11, 21 and so on, and gives up after 150
            // steps.
            if (++chaseTime % 10 == 1) {
                position.moveTo(target.position.getX(), target.position.getY(), 15);
            }
            if (chaseTime > 150) {
                leave();
            }
            break;
        case 3:
        case 6:
            // A leaving or scattered creep is gone once its motion stops.
            return !still;
        default:
            // 4 and 7: the burst, then gone
            if (image != overlay) {
                // The overlay is set only once, and the motion is stopped so the burst plays in
                // place. The creep is gone when the last frame is reached.
                setImage(overlay, 3, 0);
                index = 0;
                position.stepsX = position.stepsY = 0;
            }
            return index < maxIndex;
        }
        return true;
    }

    public void leave() {
        state = 3;
        position.moveYTo(position.getY() + (GameCanvas.screenHeight << 1), 60);
    }

    public void paintAt(Graphics g, int x, int y) {
        drawCurrent(g, position.getX() - x, position.getY() - y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
