import javax.microedition.lcdui.Graphics;

// A screen that GameDisplay shows, feeds keys to and steps each frame.
public abstract class BaseScreen {

    /**
     * Game loads its resources in onShow and frees them in clearPanel.
     */
    public abstract void onShow();

    public abstract void clearPanel();

    public abstract void handleKey(int key);

    public abstract void onKeyRelease(int key);

    public abstract void paint(Graphics graphics);

    public abstract void update(long time);

    public abstract void onPause();

    public abstract void onResume();
}
