// SKELETON: compile-only placeholder, being written for real.
public class Minion extends SpriteAnimator implements GameView {
    public SpriteAnimator[] bodies;
    public boolean collected, free, active;
    public int hitRadius, height;

    public boolean contains(int x, int y) {
        return false;
    }
}
