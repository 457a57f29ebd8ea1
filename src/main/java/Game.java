import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: compile-only placeholder, being written for real.
public class Game extends BaseScreen implements GameView {
    public static Game instance;
    public static boolean muted;
    public static Image[] buttonImages = new Image[6];
    public static Image pickupImage;
    public static boolean[] achievements = new boolean[6];
    public static boolean godMode, shaking, effectPending, lowEnergy, dirty;
    public static int shakeTime, pickIndex;
    public static int[] shakeX = new int[4], shakeY = new int[4];
    public static long eventTime;
    public Board board;
    public boolean skipRequested;
    public Sprite heroSheet;
    public Hero hero;

    public Game(GameDisplay display, int level, int mode) {
    }

    public void onShow() {
    }

    public void clearPanel() {
    }

    public void handleKey(int key) {
    }

    public void onKeyRelease(int key) {
    }

    public void paint(Graphics graphics) {
    }

    public void update(long time) {
    }

    public void onPause() {
    }

    public void onHide() {
    }
}
