/*
 * Runs a wiped first run through its two questions, then restarts to check what was saved. The
 * first run picks the second language and checks the Russian text and font. It then declines sound
 * with SOFT_RIGHT, leaving musicOn false and no music player. On the second run the language list
 * opens straight at the sound question, with language 1 kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1-3, 22 and 23: the start, the first run's questions, and what a second run keeps. */
public class StartTest {
    @Test
    public void firstRunAsksLanguageThenSoundThenOpensTheTitlePage() {
        GameDisplay display = Phone.start(true);
        LanguageMenu list = (LanguageMenu) display.currentScreen;
        assertEquals(0, list.mode);
        assertEquals(2, list.items.length);
        // DOWN then SELECT picks the second of the two languages; mode 1 is the sound question.
        Phone.tap(Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> list.mode == 1, 2000);
        assertEquals("История", GameCanvas.texts[2]);
        assertEquals("/font__ru", BitmapFont.fontPath);
        Phone.tap(Phone.SOFT_RIGHT);
        MenuScreen menu = Phone.page(9);
        assertFalse(Robinsons.musicOn);
        assertEquals(null, GameCanvas.player);
        Phone.tap(Phone.SELECT);
        Phone.page(0);

        display = Phone.restart();
        assertTrue(display.currentScreen instanceof LanguageMenu);
        assertEquals(1, ((LanguageMenu) display.currentScreen).mode);
        assertEquals(1, Robinsons.language);
        assertEquals("История", GameCanvas.texts[2]);
        // On the second run SELECT answers yes, so music is on and a player exists.
        Phone.tap(Phone.SELECT);
        Phone.page(9);
        assertTrue(Robinsons.musicOn);
        assertTrue(GameCanvas.player != null);
    }
}
