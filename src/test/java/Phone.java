import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet from its JAD in MicroEmulator's headless mode and presses the phone's keys. */
final class Phone {
    // the key codes the emulator delivers for the phone's keys
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Digit, '#' and '*' keys send their character codes, as MIDP key codes do, so tap('1') works
     * the same way.
     */
    static final int POUND = '#', STAR = '*';

    private Phone() {
    }

    /** Starts the game as the phone does (a first run has no saved progress) and waits until its first screen takes keys. */
    static GameDisplay start(boolean firstRun) {
        // With "--rms file" the record stores live in this home folder; deleting it leaves the
        // game no saved progress.
        if (firstRun) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // The display left by an earlier run may still be set, so the wait below accepts only a
        // new instance.
        GameDisplay old = GameDisplay.instance;
        Headless.main(new String[] {"--usesystemclassloader", "Robinsons", "--propertiesjad", "target/Robinsons.jad", "--rms", "file", "--resizableDevice", "176", "208", "--device", "phone/device.xml"});
        waitFor(() -> GameDisplay.instance != old && GameDisplay.instance.inputEnabled
                && GameDisplay.instance.currentScreen != null, 20000);
        frames(5);
        return GameDisplay.instance;
    }

    /** Ends the game as its exit item does, then starts it again. */
    static GameDisplay restart() {
        // The next start waits for Robinsons.canvas to clear, so the closing run's display is not
        // taken for the new one.
        GameDisplay.instance.running = false;
        waitFor(() -> Robinsons.canvas == null, 5000);
        return start(false);
    }

    /**
     * listFiles gives null for a plain file or a missing path, so the walk stops there; a failed
     * delete is ignored.
     */
    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static MenuScreen menu() {
        return (MenuScreen) GameDisplay.instance.currentScreen;
    }

    /** Waits until the menu shows page index of MenuScreen.pageList and takes its keys. */
    static MenuScreen page(int index) {
        // A page of kind 1 counts as shown only once scrollDone is set; currentPage is checked for
        // null first.
        waitFor(() -> GameDisplay.instance.currentScreen instanceof MenuScreen && menu().currentPage != null
                && menu().currentPage == menu().pageList[index] && (menu().currentPage.kind != 1 || menu().scrollDone), 5000);
        return menu();
    }

    /** A first run as far as the main menu: English, sound on, the title page. */
    static MenuScreen toMainMenu() {
        start(true);
        tap(SELECT, SELECT);
        page(9);
        tap(SELECT);
        return page(0);
    }

    /** A second run as far as the main menu: the sound question, the title page. */
    static MenuScreen restartToMainMenu() {
        restart();
        // A second run keeps its language and asks only the sound question.
        tap(SELECT);
        page(9);
        tap(SELECT);
        return page(0);
    }

    static void press(int key) {
        GameDisplay.instance.keyPressed(key);
        // Two frames after each event let the 40 ms loop see the press and the release apart.
        frames(2);
    }

    static void release(int key) {
        GameDisplay.instance.keyReleased(key);
        frames(2);
    }

    static void tap(int... keys) {
        for (int key : keys) {
            press(key);
            release(key);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            frames(1);
        }
    }

    /** Waits about n frames of the game's 40 ms loop. */
    static void frames(int n) {
        try {
            // A long product, so a large n cannot overflow; frames(5) sleeps 200 ms.
            Thread.sleep(40L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
