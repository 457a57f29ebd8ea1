import javax.microedition.lcdui.Image;

// SKELETON: compile-only placeholder, being written for real.
public class Enemy extends SpriteAnimator implements GameView {
    public int spawnState, state;
    public boolean canGrab;

    public Enemy(Image body, Image overlay, int x, int y, int chance, short[] pathX, short[] pathY, boolean active) {
    }

    public void setTarget(SpriteAnimator target) {
    }

    public boolean collidesWith(int x, int y, int r) {
        return false;
    }
}
