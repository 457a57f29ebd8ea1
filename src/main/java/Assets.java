import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: compile-only placeholder, being written for real.
public class Assets implements GameView {
    public static Image squadronImage;
    public boolean grabbing, holding;
    public SpriteAnimator grabSprite, tip;
    public long grabTime;
    public Vector squadrons = new Vector();
    public int grabType, actionValue, stage;

    public Assets(int count, Motion position, Motion camera, int height) {
    }

    public void paint(Graphics g) {
    }

    public void step() {
    }

    public void update(long now, Motion position) {
    }

    public boolean hasTarget() {
        return false;
    }

    public boolean inRange(int y1, int y2) {
        return false;
    }

    public void press(int code) {
    }

    public void release(int code) {
    }
}
