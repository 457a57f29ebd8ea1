/*
 * Drives the menus through the Phone helper, one feature per test. open walks the main list down
 * to an item by its text id and selects it. option picks a row on the options page. Tests check
 * page indexes, the progress fields on Robinsons, and that saved values survive restartToMainMenu
 * or restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4-13, 18 and 22 in the menus, each from a first run's main menu. */
public class MenuTest {
    /** Main menu item by its text, walking down from the first item. */
    static MenuScreen open(MenuScreen menu, int text) {
        // kindOf gives the text id of the marked cell. The loop only moves down, so it never ends
        // if no item carries that id.
        while (ShopItem.kindOf(menu.currentPage.cells[menu.currentPage.level]) != text) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        return menu;
    }

    /** Options page: moves the marker to the row and selects it. */
    static void option(MenuScreen menu, int row) {
        Phone.page(1);
        // Moves down only, so the marker must start at or above row when page 1 opens.
        while (menu.currentPage.level < row) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
    }

    @Test
    public void mainMenuCyclesItsItemsAndSkipsNothingWithTwoLanguages() {
        MenuScreen menu = Phone.toMainMenu();
        int[] texts = new int[9];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ShopItem.kindOf(menu.currentPage.cells[menu.currentPage.level]);
            Phone.tap(Phone.DOWN);
        }
        // Nine reads over eight items: the ninth equals the first, so the list wraps back to the
        // top.
        assertEquals("[2, 3, 74, 4, 9, 5, 6, 1, 2]", java.util.Arrays.toString(texts));
        // After nine taps the marker is on the second item (3); two taps up wrap past the top to
        // the last item, 1.
        Phone.tap(Phone.UP, Phone.UP);
        assertEquals(1, ShopItem.kindOf(menu.currentPage.cells[menu.currentPage.level]));
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(4);
    }

    @Test
    public void storyLevelsOpenUpToTheScoreAndStartTheGame() {
        MenuScreen menu = Phone.toMainMenu();
        open(menu, 4);
        option(menu, 1); // tips off, or the first item starts the tutorial
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(0);
        open(menu, 2);
        // Item 2 leads to page 7 with the first level marked.
        Phone.waitFor(() -> menu.currentPage == menu.pageList[7] && menu.selectedIndex == 0, 3000);
        Phone.tap(Phone.RIGHT, Phone.SELECT);
        Phone.frames(20);
        // RIGHT moved the marker to level 2, but selecting it left selectedIndex at 0.
        assertEquals(1, menu.currentPage.level);
        assertEquals(0, menu.selectedIndex); // level 2 is locked
        Phone.tap(Phone.LEFT, Phone.SELECT);
        Phone.waitFor(() -> GameDisplay.instance.currentScreen instanceof Game, 5000);
    }

    @Test
    public void secondModeIsLockedUntilAStoryLevelIsDone() {
        MenuScreen menu = Phone.toMainMenu();
        open(menu, 1);
        Phone.waitFor(() -> menu.currentPage == menu.pageList[8] && menu.selectedIndex == 0, 3000);
        Phone.tap(Phone.SELECT);
        Phone.frames(20);
        // No arcade level is open on a first run, so selecting changes nothing.
        assertEquals(0, menu.selectedIndex);
        // complete in mode 0 sets lastOpenArcadeLevel to the finished level, which is 0 after the
        // first story level.
        Robinsons.lastOpenArcadeLevel = 0; // as a finished first story level leaves it
        Robinsons.saveProgress();
        MenuScreen again = Phone.restartToMainMenu();
        open(again, 1);
        Phone.waitFor(() -> again.currentPage == again.pageList[8] && again.selectedIndex == 0, 3000);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> GameDisplay.instance.currentScreen instanceof Game, 5000);
    }

    @Test
    public void withTipsOnTheFirstItemStartsTheTutorial() {
        Phone.toMainMenu();
        assertTrue(Robinsons.tipsOn);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> GameDisplay.instance.currentScreen instanceof Game, 5000);
    }

    @Test
    public void highScoresListBothModes() {
        Phone.start(true);
        Robinsons.scores[1] = 1234;
        Robinsons.arcadeScores[2] = 567;
        // Saved before the restart so the menus read them back from storage.
        Robinsons.saveProgress();
        MenuScreen menu = Phone.restartToMainMenu();
        open(menu, 3);
        Phone.page(6);
        Phone.tap(Phone.SELECT);
        Phone.page(11);
        // Page 11 lists the arcade scores, so level 2's shows 567.
        assertEquals("567", menu.countTexts[2]);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(6);
        Phone.tap(Phone.DOWN, Phone.SELECT);
        Phone.page(12);
        // Page 12 lists the story scores.
        assertEquals("1234", menu.scoreTexts[1]);
    }

    @Test
    public void optionsToggleSoundAndTipsAndResetProgress() {
        MenuScreen menu = Phone.toMainMenu();
        assertNotNull(GameCanvas.player);
        open(menu, 4);
        option(menu, 0);
        // Row 0 turns the music off and drops the player.
        assertFalse(Robinsons.musicOn);
        assertFalse(menu.checkBoxes[0]);
        assertNull(GameCanvas.player);
        option(menu, 1);
        assertFalse(Robinsons.tipsOn);
        Robinsons.lastOpenStoryLevel = 3;
        Robinsons.scores[0] = 99;
        // Row 2 asks on page 5; select resets progress and scores and returns to page 1.
        option(menu, 2);
        Phone.page(5);
        Phone.tap(Phone.SELECT);
        Phone.page(1);
        assertEquals(0, Robinsons.lastOpenStoryLevel);
        assertEquals("0", menu.scoreTexts[0]);

        MenuScreen again = Phone.restartToMainMenu();
        // The reset is kept across a restart.
        assertFalse(again.checkBoxes[2]);
        assertEquals(0, Robinsons.scores[0]);
    }

    @Test
    public void helpPagesThroughItsTextAndAboutShowsTheVersion() {
        MenuScreen menu = Phone.toMainMenu();
        open(menu, 5);
        Phone.page(2);
        assertTrue(menu.pageCount > 1);
        Phone.tap(Phone.SELECT);
        // Select pages forward, the right soft key pages back, and a second one returns to the
        // main menu.
        assertEquals(2, menu.pageIndex);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(1, menu.pageIndex);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(0);
        open(menu, 6);
        Phone.page(3);
        assertTrue(menu.currentPage.text.startsWith("ROBINSONS|Version 1.0.0|"));
    }

    @Test
    public void languagePageSwitchesTextsFontAndImagesAndKeepsTheChoice() {
        MenuScreen menu = Phone.toMainMenu();
        open(menu, 9);
        Phone.page(10);
        Phone.frames(5);
        // The preview image is loaded within five frames.
        assertNotNull(menu.previewImage);
        Phone.tap(Phone.DOWN, Phone.SELECT);
        Phone.page(13);
        Phone.tap(Phone.SELECT);
        Phone.page(0);
        // Choosing the second language sets language 1 and switches the texts, font path and title
        // image together.
        assertEquals(1, Robinsons.language);
        assertEquals("История", GameCanvas.texts[2]);
        assertEquals("/font__ru", BitmapFont.fontPath);
        assertEquals(150, MenuScreen.titleImage.getWidth());
        // The choice is kept across a restart.
        Phone.restart();
        assertEquals("История", GameCanvas.texts[2]);
    }

    @Test
    public void exitEndsTheMidlet() {
        MenuScreen menu = Phone.toMainMenu();
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(4);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> Robinsons.canvas == null, 3000);
        // Passes once the game thread has ended or the display has stopped running.
        assertFalse(Robinsons.gameThread.isAlive() && GameDisplay.instance.running);
    }

    @Test
    public void moreGamesOpensThePortalAndEnds() {
        MenuScreen menu = Phone.toMainMenu();
        open(menu, 74);
        Phone.page(14);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> Robinsons.canvas == null, 5000);
    }

    @Test
    public void hidingThePhonePausesTheMenuAndItsMusic() {
        MenuScreen menu = Phone.toMainMenu();
        GameDisplay display = GameDisplay.instance;
        // Hiding pauses the menu and stops its music.
        display.hideNotify();
        assertTrue(menu.paused);
        assertNull(GameCanvas.player);
        display.showNotify();
        Phone.tap(Phone.DOWN);
        // While paused, DOWN is ignored; select unpauses and restarts the music.
        assertEquals(0, menu.currentPage.level);
        Phone.tap(Phone.SELECT);
        assertFalse(menu.paused);
        assertNotNull(GameCanvas.player);
    }
}
