import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A weapon crate that falls from a Board dispenser (kinds 4, 5, 6), swaying by
// its path, or a pickup that the level places: health (3), grab power (8) and
// the weapon stations 51 and 52, which stay where they are.
public class Hazard extends SpriteAnimator implements GameView {
    public int value;
    public boolean triggered, removable;
    public int[] sway;
    public int swayTime, swayIndex, baseX;

    public Hazard(Image image, int x, int y, int swayTime, int kind, int[] sway) {
        super(image, 1, 0);
        entityKind = kind;
        this.swayTime = swayTime;
        this.sway = sway;
        baseX = x;
        position.setX(x);
        position.setY(y);
        // the weapon (Assets.grabType) that this kind gives the hero
        value = kind == 4 ? 1 : kind == 5 ? 0 : kind == 6 ? 5 : kind == 51 ? 2 : 3;
        // Only swaying crates are marked removable; pickups that the level places are not.
        removable = sway != null;
    }

    public void update() {
        // A new sway target is taken only when the last one is reached, cycling through sway.
        if (sway != null && position.stepsX == 0) {
            swayIndex = (swayIndex + 1) % sway.length;
            position.moveXTo(baseX + sway[swayIndex], swayTime);
        }
        updatePosition();
    }

    public void paintAt(Graphics g, int x, int y) {
        drawCurrent(g, position.getX() - x, position.getY() - y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
