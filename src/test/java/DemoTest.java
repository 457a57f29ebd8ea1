/*
 * Plays the first level in a demo build and checks that the about text carries the demo marker. It
 * also checks that finishing the level leads to page 15 without opening a story level, and that
 * select there ends the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14, run by the build's demo execution, whose /lang holds the key "demo". */
public class DemoTest {
    @Test
    public void demoBuildMarksAboutAndEndsAfterTheFirstLevelOnItsPage() {
        PlayTest.play(0);
        assertTrue(GameCanvas.texts[29].startsWith("DEMO|ROBINSONS"));
        Phone.tap(Phone.POUND, '0', '1', Phone.STAR);
        MenuScreen end = Phone.page(15);
        assertTrue(end.currentPage.text.startsWith("This is the demo."));
        // complete opens no levels in demo mode.
        assertEquals(0, Robinsons.lastOpenStoryLevel);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> Robinsons.canvas == null, 5000);
    }
}
