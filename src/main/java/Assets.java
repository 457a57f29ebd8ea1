/*
 * Runs the hero's weapons from the fire key. press and release set holding. step fires a Squadron
 * for the shot types while fewer than count are alive, and advances the grab sprite. update steps
 * and prunes squadrons and ends the grab power. paint draws the squadrons, then the beam or the
 * blast while fire is held, then the grab sprite. Position and camera are raw values with eight
 * fraction bits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The hero's weapons, chosen by grabType: shots (Squadron modes 0, 1 and 3),
// the blast (2) and the beam (5) while fire is held; and the grab power.
public class Assets implements GameView {
    /**
     * Static, so all Assets share one image, and each constructor loads it again.
     */
    public static Image squadronImage;
    public Image shotImage;
    public boolean grabbing;
    public boolean holding;
    public SpriteAnimator grabSprite;
    public SpriteAnimator beamPiece;
    public long grabTime;
    public Vector squadrons = new Vector();
    public int grabType;
    public int beamLength;
    public int stage;
    public int count;
    public int height;
    public int reload;
    public int tick;
    public Motion position;
    public Motion camera;

    public Assets(int count, Motion position, Motion camera, int height) {
        this.count = count;
        this.position = position;
        this.camera = camera;
        this.height = height;
        squadronImage = GameDisplay.loadImage((short) 56);
        shotImage = GameDisplay.loadImage((short) 57);
        grabSprite = new SpriteAnimator((short) 58, 8, 1);
        beamPiece = new SpriteAnimator((short) 59, 4, 1);
        this.grabType = 0;
        this.beamLength = 13;
        this.stage = 2;
    }

    public void paint(Graphics g) {
        // Subtracting the camera and shifting down by 8 drops the fraction bits and gives the
        // hero's screen pixel.
        int x = (position.x - camera.x) >> 8;
        int y = (position.y - camera.y) >> 8;
        for (int idx = 0; idx < squadrons.size(); idx++) {
            ((Squadron) squadrons.elementAt(idx)).paint(g);
        }
        if (holding && grabType == 5) {
            // the beam: beamLength pieces up from the hero's top, the last one drawn as frame stage
            for (int piece = 1; piece <= beamLength; piece++) {
                // Piece n sits n frame heights above the hero's top edge (y minus half its
                // height), so piece 1 touches the hero and the stack grows upwards. The inner
                // pieces flicker between frames 0 and 1 as tick changes.
                beamPiece.draw(g, x, y - (height >> 1) - piece * beamPiece.frameHeight,
                        piece == beamLength ? stage : tick & 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (holding && grabType == 2) {
            grabSprite.draw(g, x, y, tick & 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (grabbing) {
            grabSprite.drawCurrent(g, grabSprite.position.getX() - camera.getX(),
                    grabSprite.position.getY() - camera.getY(), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void step() {
        tick++;
        if (grabbing) {
            grabSprite.advance();
        }
        // The short-circuit means reload only counts down while a shot weapon is held. press sets
        // reload to 0, so the first step fires at once (0 becomes -1). After that, reload 8 gives
        // one Squadron every eighth step. While count squadrons are alive, reload keeps falling,
        // so a shot follows as soon as one finishes.
        if (holding && grabType != 2 && grabType != 5 && --reload <= 0
                && squadrons.size() < count) {
            squadrons.addElement(new Squadron(shotImage, position.x, position.y, camera, grabType));
            reload = 8;
        }
    }

    public void update(long now, Motion position) {
        // the board may shorten the beam (stage 3) after this
        beamLength = 13;
        stage = 2;
        // now and grabTime are compared in milliseconds, so the grab power lasts ten seconds.
        if (grabbing && now - grabTime > 10000L) {
            grabbing = false;
        }
        for (int idx = 0; idx < squadrons.size(); idx++) {
            Squadron squad = (Squadron) squadrons.elementAt(idx);
            squad.update(position);
            if (squad.finished) {
                // Stepping idx back keeps the element that slid into this slot from being skipped.
                squadrons.removeElementAt(idx);
                idx--;
            }
        }
    }

    public boolean hasTarget() {
        return holding || squadrons.size() > 0;
    }

    public boolean inRange(int y1, int y2) {
        // y1 must lie between y2 and the top of the drawn beam, which is half the height plus
        // beamLength pieces above y2. With height 20, beamLength 13 and 8-pixel pieces, y1 may run
        // from y2 - 114 to y2.
        return holding && y1 <= y2 && y1 >= y2 - (height >> 1) - beamLength * beamPiece.frameHeight;
    }

    public void press(int code) {
        if (code == Canvas.FIRE || code == Canvas.KEY_NUM5) {
            holding = true;
            reload = 0;
        }
    }

    public void release(int code) {
        if (code == Canvas.FIRE || code == Canvas.KEY_NUM5) {
            holding = false;
        }
    }
}
