import javax.microedition.lcdui.Image;

// SKELETON: compile-only placeholder, being written for real.
public class Hazard extends SpriteAnimator implements GameView {
    public int value;
    public boolean triggered, removable;

    public Hazard(Image image, int x, int y, int frames, int start, int[] variants) {
    }
}
