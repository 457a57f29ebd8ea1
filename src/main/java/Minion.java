import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A chain hanging in the level (kinds 42-47): its links hurt the hero once,
// the weapon named by weakness breaks it, and then it falls away and the walkers
// it held go free.
public class Minion extends SpriteAnimator implements GameView {
    public SpriteAnimator[] bodies;
    public boolean collected, free, active;
    public int hitRadius, height;

    public Minion(Image image, int kind, int weapon, int x, int y, int links) {
        super(image, 6, 0);
        // Kinds 42 to 47 pick frames 0 to 5 of the six.
        index = kind - 42;
        entityKind = kind;
        weakness = weapon;
        reservedCount = -1;
        bodies = new SpriteAnimator[links];
        for (int i = 0; i < links; i++) {
            bodies[i] = new SpriteAnimator(image, 6, 0);
            bodies[i].index = index;
            bodies[i].position.setX(x);
            // Links hang downwards from y, one frame height apart.
            bodies[i].position.setY(y + i * frameHeight);
        }
        height = links * frameHeight;
        hitRadius = height >> 1;
        radius = hitRadius;
        position.setX(x);
        // The hit centre is the middle of the chain. Example: 3 links of height 16 give hitRadius
        // 24, placing the centre at y + 16, the middle link.
        position.setY(y + hitRadius - (frameHeight >> 1));
        free = true;
        active = true;
    }

    public boolean contains(int x, int y) {
        return isWithin(x, y, hitRadius);
    }

    // Steps a broken chain's fall; false once it has fallen.
    public boolean update() {
        // Once free is cleared, this runs a single time, since active goes false.
        if (!free && active) {
            active = false;
            collected = true;
            for (int i = 0; i < bodies.length; i++) {
                bodies[i].position.moveYTo(bodies[i].position.getY() + GameCanvas.screenHeight, 30);
            }
        }
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].updatePosition();
        }
        // All links fall the same distance in the same time, so the first one tells when the chain
        // is down.
        return active || bodies[0].position.stepsY > 0;
    }

    public void paintAt(Graphics g, int x, int y) {
        for (int i = 0; i < bodies.length; i++) {
            bodies[i].drawCurrent(g, bodies[i].position.getX() - x, bodies[i].position.getY() - y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
