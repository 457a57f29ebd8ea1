/*
 * Runs a MIDP menu screen. onShow loads images and sprites, builds a table of sixteen pages
 * indexed by page number, and opens the start page. After that, update advances frame-based
 * timers, paint draws the current page and handleKey takes input; each page's kind picks both its
 * painter and its key handler, and its layout picks finer drawing and key rules. Keys give an
 * action number that handleAction runs at once or that waits in pendingResult until a slide
 * animation ends. Actions 100 to 115 open pages, which the history stack lets goBack undo, and the
 * shared counters x and y drive every slide animation.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen implements GameView {

    /**
     * Static, so every MenuScreen shares the one stored by the most recent constructor call, even
     * though it is assigned through this.
     */
    public static GameDisplay display;
    /**
     * Decimal text of Robinsons.scores and Robinsons.arcadeScores, four entries each. They are
     * rebuilt in onShow and after a progress reset (action 6), and drawn on the text pages whose
     * textId is 26 and 25.
     */
    public String[] scoreTexts;
    public String[] countTexts;
    /**
     * Holds the pages left behind by openPage; goBack pops one to restore it. The first openPage,
     * called from onShow, pushes the still-null currentPage.
     */
    public Stack history = new Stack();
    public ShopItem currentPage;
    /**
     * Indexed by page number 0..15; action 100 + n opens entry n.
     */
    public ShopItem[] pageList;

    /**
     * Mirrors Robinsons.musicOn, vibrationOn and tipsOn in that order; actions 200, 201 and 400
     * toggle each one together with its stored flag.
     */
    public boolean[] checkBoxes = new boolean[3];

    /**
     * Vertical position and per-frame step of the arrow that rises on the level page after a level
     * is confirmed.
     */
    public int slideY, slideSpeed;

    /**
     * margin is an eighth of totalWidth and innerWidth is what is left after a margin on each
     * side, e.g. 176 gives 22 and 132. innerWidth is the wrap width for texts 36 to 43.
     */
    public int margin, innerWidth;
    /**
     * Pixel size of the level panel built from the LevelTables panel tiles; panelHeight counts two
     * tile rows more than the side tile table.
     */
    public int totalWidth, panelHeight;
    public int listWidth, listHeight;

    /**
     * State of the control-hint animation, stepped in update and drawn in paintBackground.
     */
    public boolean showControls, controlsPressed;

    public Image upperBar;
    public Image lowerBar;
    public SpriteAnimator arrowSprite;

    /**
     * Counts update calls that are not paused; its remainders mod 3 and mod 10 set the pace of the
     * sprite animations.
     */
    public int frameCounter;

    /**
     * selectedIndex on the level page is -1 while the panel slides in, 0 once levels can be
     * browsed, and 1 after a level is confirmed and the exit animation runs.
     */
    public int startPage, selectedIndex;
    /**
     * selectedRow on multi-page text is 0 on the first page, 1 on a middle page and 2 on the last.
     * x and y are frame counters whose product gives a slide offset that grows quadratically: 1,
     * 4, 9, 16 pixels.
     */
    public int selectedRow, x, y;

    public int lineHeight, textHeight;
    /**
     * pageIndex is 1-based; rowCount is the number of text rows that fit on one text page.
     */
    public int pageCount, rowCount, pageIndex;

    /**
     * Pixels the text is shifted up, one rowSpan for each page turned.
     */
    public int textOffset;

    /**
     * Action held back until the text page's slide-out ends; paintTextPage then passes it to
     * handleAction.
     */
    public int pendingResult;

    /**
     * padding insets text in the content box, rowSpan is the pixel height of one text page, and
     * scrollOffset moves the option highlight by one row for each up or down step.
     */
    public int sliderFrame, padding, textWidth, rowSpan, scrollOffset;

    /**
     * Level passed in by the caller. openPage clamps it to 0..3 for the first level page, and
     * paintLevelPage picks its completion message by whether it is below 4.
     */
    public int startIndex;
    /**
     * Two thirds of the screen height, truncated at the division by 9 first.
     */
    public int bottomY;

    /**
     * Places the slider sprite flush with the bottom screen edge.
     */
    public int lowerY;

    public int contentWidth, contentHeight, iconOffset;

    /**
     * Language highlighted on the language page; action 300 commits it. It starts as
     * Robinsons.language.
     */
    public int savedSelection;

    /**
     * -1 suppresses the loading box in onShow, and 1 preselects a main menu entry; openPage sets
     * it to -1 once the level page has used startIndex.
     */
    public int mode;
    public boolean isScrolling;
    public boolean scrollDone;
    /**
     * showLevelDone shows the completion message on the level page and hides the right key icon.
     * blinking toggles the header image, and transitioning replaces the key overlay with the
     * loading box once a game start is requested.
     */
    public boolean showLevelDone, blinking, transitioning;
    /**
     * While set, update does nothing, paint adds the pause box and keys go to handlePausedKey.
     */
    public boolean paused;

    /**
     * Loaded only while null, so they persist across instances; clearPanel drops titleImage, which
     * the next onShow then reloads.
     */
    public static Image backgroundImage, titleImage;
    public static Image footerImage;
    public static SpriteAnimator footerSprite;

    public SpriteAnimator leftArrow, rightArrow;
    public SpriteAnimator blinkSprite;
    public SpriteAnimator sliderSprite;
    public SpriteAnimator topSprite, bottomSprite;

    public Image headerImage;

    public SpriteAnimator leftButton, rightButton;

    /**
     * Picture for the language at previewIndex; a previewIndex of -1 forces update to reload it.
     */
    public Image previewImage;
    public Image badgeImage;
    public int previewIndex;

    /**
     * Only stores the arguments. onShow builds the resources and pages and must run before paint,
     * update or handleKey, since all three read currentPage.
     */
    public MenuScreen( GameDisplay display, int page, boolean levelDone, int index, int mode) {
        this.display = display;
        startPage = page;
        showLevelDone = levelDone;
        startIndex = index;
        this.mode = mode;
    }

    public void onShow() {
        // With mode -1 no loading box is drawn; otherwise the box is drawn again between each of
        // the loading stages below.
        if (mode != -1) {
            this.display.drawLoadingBox();
        }
        // Asks for garbage collection before loading, and clears the preview so that update
        // reloads it.
        System.gc();
        previewIndex = -1;
        previewImage = null;
        backgroundImage = GameDisplay.loadImage((short) 17);
        if (titleImage == null) {
            titleImage = GameDisplay.loadImage((short) 1201, true);
        }
        upperBar = GameDisplay.loadImage((short) 8);
        lowerBar = GameDisplay.loadImage((short) 26);
        headerImage = GameDisplay.loadImage((short) 12);
        // Sheet 0 is a shared atlas; the calls below cut fixed rectangles (x, y, width, height)
        // out of it with transform 0, meaning none.
        Image sheet = GameDisplay.loadImage((short) 0);

        Image leftArrowImage = Image.createImage(sheet, 166, 56, 22, 18, 0);
        Image rightArrowImage = Image.createImage(sheet, 166, 38, 22, 18, 0);

        Image sliderImage = Image.createImage(sheet, 0, 20, 138, 49, 0);
        Image footerStripImage = Image.createImage(sheet, 0, 0, 144, 20, 0);
        badgeImage = Image.createImage(sheet, 144, 0, 30, 38, 0);

        if (footerImage == null) {
            footerImage = Image.createImage(sheet, 138, 38, 28, 25, 0);
        }

        if (mode != -1) {
            this.display.drawLoadingBox();
        }

        // Both hints use the same strip, the left one cycling frames 0..1 and the right one frames
        // 2..3.
        leftButton = new SpriteAnimator((short) 4, 4, 2);
        leftButton.setRange(0, 1);
        rightButton = new SpriteAnimator((short) 4, 4, 2);
        rightButton.setRange(2, 3);

        arrowSprite = new SpriteAnimator((short) 7, 3, 0);

        footerSprite = new SpriteAnimator(footerStripImage, 8, 0);
        blinkSprite = new SpriteAnimator((short) 19, 8, 1);

        sliderSprite = new SpriteAnimator(sliderImage, 3, 2);
        leftArrow = new SpriteAnimator(leftArrowImage, 2, 2);
        rightArrow = new SpriteAnimator(rightArrowImage, 2, 2);
        leftArrow.index = 0;
        rightArrow.index = 1;

        bottomSprite = new SpriteAnimator((short) 54, 4, 2);
        // Reuses bottomSprite's image and starts on frame 2, so the two sprites cycle separate
        // frame pairs.
        topSprite = new SpriteAnimator(bottomSprite.image, 4, 2);
        bottomSprite.index = 0;
        topSprite.index = 2;
        bottomSprite.setRange(0, 1);
        topSprite.setRange(2, 3);

        // Horizontal inset of the footer key icons from both screen edges.
        iconOffset = 1;
        if (mode != -1) {
            this.display.drawLoadingBox();
        }

        // Each size is a tile count times the menu tile size, e.g. 11 top tiles 16 pixels wide
        // give totalWidth 176.
        totalWidth = GameCanvas.menuTile.frameWidth * LevelTables.panelTopTiles.length;
        panelHeight = GameCanvas.menuTile.frameHeight * (LevelTables.panelLeftTiles.length + 2);

        listWidth = GameCanvas.menuTile.frameWidth * GameCanvas.topIcons.length;
        listHeight = GameCanvas.menuTile.frameHeight * (LevelTables.boxLeftTiles.length + 2);

        contentWidth = GameCanvas.menuTile.frameWidth * GameCanvas.leftIcons.length;
        contentHeight = GameCanvas.menuTile.frameHeight * (GameCanvas.labelIds.length + 2);
        if (mode != -1) {
            this.display.drawLoadingBox();
        }

        // Sixteen slots indexed by page number. The pages at 7 and 8 share one animated sprite,
        // which paintLevelPage draws and handleLevelKey steps.
        pageList = new ShopItem[16];
        pageList[8] = new ShopItem(LevelTables.arcadeLevelCells, LevelTables.arcadeLevelCells.length, 2, 40, 19);
        pageList[7] = new ShopItem(LevelTables.storyLevelCells, LevelTables.storyLevelCells.length, 2, 36, 15);
        ShopItem firstEffectPage = pageList[8];
        ShopItem secondEffectPage = pageList[7];
        SpriteAnimator effectSprite = new SpriteAnimator((short) 23, 4, 0);
        firstEffectPage.sprite = secondEffectPage.sprite = effectSprite;
        pageList[11] = new ShopItem(LevelTables.scoreListCells, LevelTables.scoreListCells.length, 0, 25, 3, (short) -1, -1);
        pageList[12] = new ShopItem(LevelTables.scoreListCells, LevelTables.scoreListCells.length, 0, 26, 3, (short) -1, -1);
        pageList[2] = new ShopItem(LevelTables.textPageCells, LevelTables.textPageCells.length, 0, 30, 5, (short) -1, -1);
        pageList[6] = new ShopItem(LevelTables.highScoreCells, LevelTables.highScoreCells.length, 1, 24, 23, (short) -1, -1);
        pageList[1] = new ShopItem(LevelTables.optionCells, LevelTables.optionCells.length, 2, 27, 4, (short) -1, 2);
        pageList[3] = new ShopItem(LevelTables.textPageCells, LevelTables.textPageCells.length, 0, 29, 6, (short) -1, -1);
        pageList[4] = new ShopItem(LevelTables.exitQuestionCells, LevelTables.exitQuestionCells.length, 3, 12, -1, (short) -1, -1);
        pageList[5] = new ShopItem(LevelTables.resetQuestionCells, LevelTables.resetQuestionCells.length, 4, 13, -1, (short) -1, -1);
        pageList[13] = new ShopItem(LevelTables.languageQuestionCells, LevelTables.languageQuestionCells.length, 3, 14, -1, (short) -1, -1);
        // When a portal link is set, the main menu uses the portal variant of its cell table.
        if (GameCanvas.portalUrl != null) {
            pageList[0] = new ShopItem(LevelTables.portalMainMenuCells, LevelTables.portalMainMenuCells.length, 0, -1, -1);
        } else {
            pageList[0] = new ShopItem(LevelTables.mainMenuCells, LevelTables.mainMenuCells.length, 0, -1, -1);
        }

        pageList[9] = new ShopItem(LevelTables.titlePageCells, LevelTables.titlePageCells.length, 0, 28, -1, (short) -1, -1);
        pageList[10] = new ShopItem(GameCanvas.languageCount);
        pageList[14] = new ShopItem(LevelTables.portalQuestionCells, LevelTables.portalQuestionCells.length, 4, 75, -1, (short) -1, -1);
        // Uses demoPageCells only when a demo link exists for the current language; otherwise page
        // 15 is built from a local four-cell table.
        if (GameCanvas.demoUrls != null && GameCanvas.demoUrls[GameCanvas.currentLanguage] != null) {
            pageList[15] = new ShopItem(LevelTables.demoPageCells, LevelTables.demoPageCells.length, 4, 76, -1, (short) -1, -1);
        } else {
            int[][] defaultCells = new int[][]{{371, 0}, {370, 0}, {0, 0}, {368, 100}};
            pageList[15] = new ShopItem(defaultCells, 4, 4, 76, -1, (short) -1, -1);
        }

        if (mode != -1) {
            this.display.drawLoadingBox();
        }

        blinking = false;
        showControls = false;
        controlsPressed = false;
        selectedIndex = -1;
        slideSpeed = 1;
        // Starts one arrow height plus a twentieth of the screen above the bottom edge.
        slideY = GameCanvas.screenHeight - arrowSprite.frameHeight - GameCanvas.screenHeight / 20;
        margin = totalWidth / 8;
        innerWidth = totalWidth - 2 * margin;
        isScrolling = true;
        scrollDone = false;
        selectedRow = 0;
        x = 0;
        y = 0;
        checkBoxes[0] = Robinsons.musicOn;
        checkBoxes[1] = Robinsons.vibrationOn;
        checkBoxes[2] = Robinsons.tipsOn;
        textOffset = 0;
        lineHeight = BitmapFont.getLineHeight(0);
        rowCount = 5;
        // Counts the rows of lineHeight + 1 pixels that fit in the content box, minus five; e.g.
        // contentHeight 210 and lineHeight 13 give 15 - 5 = 10.
        rowCount = contentHeight / (lineHeight + 1) - rowCount;
        padding = 22;
        textWidth = contentWidth - 2 * padding;
        // One text page in pixels; a page turn moves textOffset by this much.
        rowSpan = rowCount * (lineHeight + 1);
        scrollOffset = 0;
        lowerY = GameCanvas.screenHeight - sliderSprite.frameHeight;
        bottomY = GameCanvas.screenHeight / 9 * 6;
        // Runs after the sizes above, because text pages wrap to textWidth and count pages with
        // rowCount.
        openPage(startPage);

        if (mode != -1) {
            this.display.drawLoadingBox();
        }

        int wrapWidth = this.innerWidth;
        // Rewraps texts 36 to 43 in place in the shared GameCanvas.texts array;
        // BitmapFont.lastLength gives the length of the wrapped result.
        for (int i = 36; i < 44; ++i) {
            GameCanvas.texts[i] = new String(BitmapFont.wrapText(0, GameCanvas.texts[i], wrapWidth), 0, BitmapFont.lastLength);
        }

        scoreTexts = new String[4];
        countTexts = new String[4];

        for (int i = 0; i < 4; ++i) {
            scoreTexts[i] = Integer.toString(Robinsons.scores[i]);
            countTexts[i] = Integer.toString(Robinsons.arcadeScores[i]);
        }

        savedSelection = Robinsons.language;
        // Menu music starts only when the display is not paused.
        if (!display.paused) {
            this.display.playMusic("/menu.mid", true);
        }

        // Turns input back on, since handleLevelKey turns it off when a level is confirmed.
        display.inputEnabled = true;
        transitioning = false;
        if (mode != -1) {
            this.display.drawLoadingBox();
        }
    }

    /**
     * Stops the music and drops image references. Of the static images only titleImage is cleared;
     * footerImage and the sprites stay.
     */
    public void clearPanel() {
        this.display.stopMusic();
        headerImage = null;
        backgroundImage = null;
        titleImage = null;
        upperBar = null;
        badgeImage = null;
        lowerBar = null;
        backgroundImage = null;
    }

    public void onResume() {
    }

    public void onPause() {
        paused = true;
    }

    /**
     * resetScroll starts a text page's slide-out and beginScroll a slide-in; both restart the x
     * and y counters from zero.
     */
    public void resetScroll() {
        x = 0;
        y = 0;
        isScrolling = false;
    }

    public void beginScroll() {
        x = 0;
        y = 0;
        isScrolling = true;
    }

    /**
     * Kinds 0 and 3 share the menu painter, 1 and 4 the text painter and 2 the level painter; any
     * other kind draws nothing.
     */
    public void paint(Graphics graphics) {
        switch (currentPage.kind) {
        case 0:
        case 3:
            paintMenuPage(graphics);
            break;
        case 1:
        case 4:
            paintTextPage(graphics);
            break;
        case 2:
            paintLevelPage(graphics);
        }

    }

    /**
     * Draws keyHigh at the bottom left and keyLow at the bottom right, where a negative argument
     * means the page's own key cell. Only kinds of 365 and above get an icon, drawn as footer
     * frame kind - 365, so 367 shows frame 2.
     */
    public void paintOverlay(Graphics graphics, int keyHigh, int keyLow) {
        if (!paused) {
            if (keyHigh < 0) {
                keyHigh = ShopItem.kindOf(currentPage.keyHigh);
            }

            if (keyHigh >= 365) {
                graphics.drawImage(footerImage, -4, GameCanvas.screenHeight - footerImage.getHeight(), 20);
                footerSprite.draw(graphics, iconOffset, GameCanvas.screenHeight - 1, keyHigh - 365, 36);
            }

            // While the completion message shows, the right icon is left out.
            if (!showLevelDone) {
                if (keyLow < 0) {
                    keyLow = ShopItem.kindOf(currentPage.keyLow);
                }

                if (keyLow >= 365) {
                    graphics.drawImage(footerImage, GameCanvas.screenWidth - footerImage.getWidth() + 4, GameCanvas.screenHeight - footerImage.getHeight(), 20);
                    footerSprite.draw(graphics, GameCanvas.screenWidth - iconOffset, GameCanvas.screenHeight - 1, keyLow - 365, 40);
                }
            }
        }

    }

    /**
     * On multi-page text the left icon comes from cell 0, or from cell 2 on the last page. The
     * right icon is cell 3 on the first page (kind 367 on layout 4), cell 1 on a middle page, and
     * cell 1 on the last page (cell 3 on layout 4).
     */
    public void paintItems(Graphics graphics) {
        if (!paused) {
            int keyHigh = -1;
            int keyLow = -1;
            if (pageCount > 1) {
                int firstKind = ShopItem.kindOf(currentPage.cells[0]);
                int secondKind = ShopItem.kindOf(currentPage.cells[1]);
                int thirdKind = ShopItem.kindOf(currentPage.cells[2]);
                int fourthKind = ShopItem.kindOf(currentPage.cells[3]);
                int high;
                int low;
                if (currentPage.layout == 4) {
                    high = firstKind;
                    low = 367;
                    if (selectedRow == 1) {
                        low = secondKind;
                    } else if (selectedRow == 2) {
                        high = thirdKind;
                        low = fourthKind;
                    }
                } else {
                    high = firstKind;
                    low = fourthKind;
                    if (selectedRow == 1) {
                        low = secondKind;
                    } else if (selectedRow == 2) {
                        low = secondKind;
                        high = thirdKind;
                    }
                }

                paintOverlay(graphics, high, low);
            } else {
                // A single page keeps its own left key; the right key shows the last cell on
                // layout 4 and kind 367 otherwise.
                int low;
                if (currentPage.layout == 4) {
                    low = ShopItem.kindOf(currentPage.cells[currentPage.cells.length - 1]);
                } else {
                    low = 367;
                }

                paintOverlay(graphics, keyHigh, low);
            }
        }

    }

    public void update(long time) {
        if (!paused) {
            if (currentPage.kind == 0 || currentPage.kind == 3) {
                // Every third frame the header blink flips and the control hint moves one step.
                if (frameCounter % 3 == 0) {
                    blinking = !blinking;
                    // steps the on-screen control hints through their press animation
                    if (!showControls && leftButton.index == 0 && !controlsPressed) {
                        showControls = true;
                    } else if (showControls && leftButton.index == 0 && !controlsPressed) {
                        leftButton.advance();
                        rightButton.advance();
                    } else if (showControls && leftButton.index == 1 && !controlsPressed) {
                        controlsPressed = true;
                        leftButton.advance();
                        rightButton.advance();
                    } else if (showControls && leftButton.index == 0 && controlsPressed) {
                        showControls = false;
                        controlsPressed = false;
                    }
                }

                // Every tenth frame the two marker sprites around the menu entry step.
                if (frameCounter % 10 == 0) {
                    topSprite.advance();
                    bottomSprite.advance();
                }
            }

            // Reloads the preview whenever the highlighted language changes. A failed load leaves
            // previewIndex unchanged, so the load is retried on later frames.
            if (currentPage.kind == 3 && previewIndex != currentPage.level) {
                try {
                    previewImage = LanguageMenu.loadLanguageImage(currentPage.level);
                    previewIndex = currentPage.level;
                    System.gc();
                } catch (Exception e) {
                }
            }

            if (currentPage.kind == 2 && frameCounter % 10 == 0) {
                leftArrow.advance();
                rightArrow.advance();
            }

            // Option layouts 1 and 2 animate the blinking row marker.
            if ((currentPage.layout == 1 || currentPage.layout == 2) && frameCounter % 3 == 0) {
                blinkSprite.advance();
            }

            // Counting stops while paused, so paused time advances no timer.
            frameCounter++;
        }
    }

    /**
     * While paused every key goes to handlePausedKey; page kind 4 has no handler here, so its keys
     * are ignored.
     */
    public void handleKey(int key) {
        if (paused) {
            handlePausedKey(key);
        } else {
            // The values 1/50, 6/56, 2/52, 5/54 and 8/53 used by the handlers match MIDP's
            // Canvas.UP/KEY_NUM2, DOWN/KEY_NUM8, LEFT/KEY_NUM4, RIGHT/KEY_NUM6 and FIRE/KEY_NUM5.
            switch (currentPage.kind) {
            case 0:
                handleMenuKey(key);
                break;
            case 1:
                handleTextKey(key);
                break;
            case 2:
                handleLevelKey(key);
                break;
            case 3:
                handleSimpleKey(key);
            }
        }

    }

    public void onKeyRelease(int key) {
    }

    /**
     * Prepares the page by its kind, then pushes the current page to history and makes the new
     * page current, so goBack returns to the caller's page.
     */
    public void openPage(int index) {
        ShopItem page = pageList[index];
        switch (page.kind) {
        case 0:
            if (mode == 1) {
                // Preselects the entry third from the end of the main menu table; e.g. a 9-cell
                // table gives level 6.
                page.level = LevelTables.mainMenuCells.length - 2 - mode;
            }

            // Menu pages have no slide-in, so no animation is pending.
            isScrolling = false;
            break;
        case 1: {
            if (page.titleId > -1) {
                page.name = new String(BitmapFont.wrapText(0, GameCanvas.texts[page.titleId], textWidth), 0, BitmapFont.lastLength);
            }

            int wrapWidth = textWidth;
            // Layout 2 wraps 32 pixels narrower, leaving room beside the text for its check boxes.
            if (page.layout == 2) {
                wrapWidth -= 32;
            }

            page.text = new String(BitmapFont.wrapText(0, GameCanvas.texts[page.textId], wrapWidth), 0, BitmapFont.lastLength);
            page.level = 0;
            // Recounts pages for the new text and resets the paging state; scrollDone false makes
            // handleTextKey ignore keys until the slide-in ends.
            prepareText(page);
            scrollDone = false;
            break;
        }
        case 2: {
            selectedIndex = -1;
            x = 0;
            y = 0;
            int wrapWidth = innerWidth;
            for (int i = 36; i < 44; ++i) {
                GameCanvas.texts[i] = new String(BitmapFont.wrapText(0, GameCanvas.texts[i], wrapWidth), 0, BitmapFont.lastLength);
            }

            // The first level page opened with mode above -1 starts at startIndex clamped to 3;
            // clearing mode makes later openings start at level 0.
            if (mode > -1) {
                mode = -1;
                if (startIndex < 4) {
                    page.level = startIndex;
                } else {
                    page.level = 3;
                }
            } else {
                page.level = 0;
            }

            // The page's textId decides whether story or arcade progress limits which levels can
            // be started.
            if (page.textId == 36) {
                ShopItem.lastOpenLevel = Robinsons.lastOpenStoryLevel;
            } else if (page.textId == 40) {
                ShopItem.lastOpenLevel = Robinsons.lastOpenArcadeLevel;
            }

            scrollDone = false;
            break;
        }
        case 3:
            page.level = Robinsons.language;
        }

        history.push(currentPage);
        currentPage = page;
    }

    /**
     * Text pages recount their pages because the paging fields are shared by every page.
     */
    public void goBack() {
        currentPage = (ShopItem) history.pop();
        if (currentPage.kind == 1) {
            prepareText(currentPage);
        }

    }

    /**
     * pageCount is the number of whole pages of rowCount rows, plus one when the leftover is at
     * least rowHeight - 1 pixels, and never less than 1. With rowHeight 11 and rowCount 5 a page
     * is 55 pixels: a height of 120 leaves 10 and gives 3 pages, while 115 leaves 5 and gives 2.
     * textHeight is only scratch here and is zeroed at the end.
     */
    public void prepareText(ShopItem page) {
        int rowHeight = BitmapFont.getLineHeight(0) + 1;
        textHeight = BitmapFont.measureChars(0, page.text.toCharArray());
        pageCount = textHeight / (rowHeight * rowCount);
        if (textHeight % (rowHeight * rowCount) != 0 && textHeight - rowHeight * rowCount * pageCount >= rowHeight - 1) {
            ++pageCount;
        }

        if (pageCount == 0) {
            pageCount = 1;
        }

        pageIndex = 1;
        selectedRow = 0;
        textOffset = 0;
        textHeight = 0;
    }

    public void paintBackground(Graphics graphics) {
        graphics.setColor(1779999);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (blinking) {
            graphics.drawImage(headerImage, GameCanvas.screenWidth / 2, 0, 17);
        }

        if (showControls) {
            // Comes to 208 - frameHeight whatever the screen height, since the two screenHeight
            // terms cancel.
            int buttonY = GameCanvas.screenHeight - leftButton.frameHeight - (GameCanvas.screenHeight - 208);
            leftButton.drawCurrent(graphics, 0, buttonY, 20);
            rightButton.drawCurrent(graphics, GameCanvas.screenWidth - leftButton.frameWidth, buttonY, 20);
        }

        // The title sits on the bottom edge but no lower than the background image's height.
        int titleY = GameCanvas.screenHeight - titleImage.getHeight();
        int backgroundHeight = backgroundImage.getHeight();
        int offsetX = 0;
        if (titleY > backgroundHeight) {
            titleY = backgroundHeight;
        }

        graphics.drawImage(titleImage, GameCanvas.screenWidth / 2 + offsetX, titleY, 17);
    }

    /**
     * Pause overlay: a box with text 11 centred on screen and the left key icon at footer frame 4.
     * Keys then go to handlePausedKey, which resumes.
     */
    public void paintTitle(Graphics graphics) {
        this.display.drawMenuBox(graphics, 200, GameCanvas.topIcons, GameCanvas.bottomIcons, LevelTables.boxLeftTiles, LevelTables.boxRightTiles, 200, 0);
        BitmapFont.drawStringWith(0, graphics, GameCanvas.texts[11], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        graphics.drawImage(footerImage, -4, GameCanvas.screenHeight - footerImage.getHeight(), 20);
        footerSprite.draw(graphics, iconOffset, GameCanvas.screenHeight - 1, 4, 36);
    }

    public void paintMenuPage(Graphics graphics) {
        paintBackground(graphics);
        sliderSprite.draw(graphics, GameCanvas.screenWidth / 2, bottomY, 0, 5);
        int offsetX = 0;
        if (currentPage.kind == 0) {
            // The main menu shows the name of the highlighted cell; the language page shows the
            // picture that update loaded instead.
            BitmapFont.drawStringWith(1, graphics, ShopItem.nameOf(currentPage.cells[currentPage.level]), GameCanvas.screenWidth / 2 - offsetX, 66 + lineHeight / 2, 3);
        } else if (currentPage.kind == 3 && previewImage != null) {
            graphics.drawImage(previewImage, GameCanvas.screenWidth / 2, 66, 17);
        }

        topSprite.drawCurrent(graphics, GameCanvas.screenWidth / 2 - offsetX, 29, 17);
        bottomSprite.drawCurrent(graphics, GameCanvas.screenWidth / 2 - offsetX, 114, 17);
        // Once a game start is requested the loading box replaces the key icons.
        if (!transitioning) {
            paintOverlay(graphics, -1, -1);
        } else {
            this.display.drawLoadingBox();
        }

        if (paused) {
            paintTitle(graphics);
        }

    }

    /**
     * A text page first slides in, then shows its content and takes keys, then slides out and runs
     * pendingResult.
     */
    public void paintTextPage(Graphics graphics) {
        paintBackground(graphics);
        int boxTop;
        if (isScrolling) {
            boxTop = GameCanvas.screenHeight - (GameCanvas.labelIds.length + 2) * 14;
            // The box top rises from the screen bottom by x*y pixels while the slider drops by x +
            // y, until x*y reaches contentHeight; e.g. contentHeight 196 takes 14 frames.
            if (x * y < contentHeight) {
                this.display.drawMenuBox(graphics, 200, GameCanvas.leftIcons, GameCanvas.rightIcons, GameCanvas.labelIds, GameCanvas.labelLengths, GameCanvas.screenHeight - x * y, boxTop);
                if (!paused) {
                    ++x;
                    ++y;
                    if (x * y % 3 == 0) {
                        sliderSprite.advance();
                    }

                    sliderFrame = sliderSprite.index;
                }

                sliderSprite.draw(graphics, GameCanvas.screenWidth / 2, bottomY + (x + y), sliderFrame, 5);
            } else {
                // Slide-in finished, so handleTextKey now accepts keys.
                scrollDone = true;
                sliderFrame = 0;
                this.display.drawMenuBox(graphics, 200, GameCanvas.leftIcons, GameCanvas.rightIcons, GameCanvas.labelIds, GameCanvas.labelLengths, 0, boxTop);
                sliderSprite.draw(graphics, GameCanvas.screenWidth / 2, lowerY, sliderFrame, 5);
                // In option layouts the highlight line and the blink marker follow scrollOffset,
                // which tracks the selected row.
                if (currentPage.layout == 1 || currentPage.layout == 2) {
                    int iconWidth = blinkSprite.frameWidth;
                    this.display.drawTopLine(graphics, (GameCanvas.screenWidth - contentWidth) / 2 + padding + iconWidth / 2, padding * 2 + padding / 2 + scrollOffset);
                    BitmapFont.drawStringWith(0, graphics, currentPage.name, padding + 0, padding - textOffset, 20);
                    int fontHeight = BitmapFont.getLineHeight(0);
                    if (currentPage.layout == 2) {
                        BitmapFont.drawStringWith(0, graphics, currentPage.text, padding * 2 + padding / 2 + 0 - 10, padding + (fontHeight >> 2) + 1 + 0 + 0, 20);
                        graphics.setColor(255, 255, 255);

                        // One check box per option row, filled while its mirrored flag is on.
                        for (int row = 0; row < currentPage.checkBoxRows; ++row) {
                            int boxX = (GameCanvas.screenWidth - contentWidth) / 2 + padding + iconWidth + this.display.checkBoxSize / 2 - 10;
                            int boxY = padding * 2 + padding / 2 + fontHeight * row + row + 3 + 0;
                            graphics.drawRect(boxX, boxY, this.display.checkBoxSize, this.display.checkBoxSize);
                            // the second option row maps to the third check box
                            int boxIndex = row;
                            if (boxIndex > 0) {
                                boxIndex++;
                            }

                            if (checkBoxes[boxIndex]) {
                                graphics.fillRect(boxX + 2, boxY + 2, this.display.checkBoxSize - 3, this.display.checkBoxSize - 3);
                            }
                        }
                    } else {
                        BitmapFont.drawStringWith(0, graphics, currentPage.text, padding * 2, padding + (fontHeight >> 2) + 1 + 0 + 0, 20);
                    }

                    blinkSprite.drawCurrent(graphics, (GameCanvas.screenWidth - contentWidth) / 2 + padding - 10, padding * 2 + padding / 2 + scrollOffset + 0, 20);
                }

                if (currentPage.layout == 0 || currentPage.layout == 4) {
                    if (currentPage.iconId > -1) {
                        graphics.drawImage(currentPage.icon, contentWidth - currentPage.icon.getWidth(), contentHeight - currentPage.icon.getHeight(), 20);
                    }

                    // Clips to one text page so that textOffset scrolls earlier lines out above
                    // the window.
                    graphics.setClip(padding, padding, textWidth * 2, rowSpan);
                    int textY = padding - textOffset - 1;
                    BitmapFont.drawStringWith(0, graphics, currentPage.text, padding, textY, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int fontHeight = BitmapFont.getLineHeight(0);
                    byte spaceWidth = BitmapFont.spaceWidth[0];
                    // On the page with textId 25, countTexts is right-aligned against the padding,
                    // starting two lines plus two pixels below the text top.
                    if (currentPage.textId == 25) {
                        int listTop = fontHeight * 2 + 2;

                        for (int row = 0; row < 4; ++row) {
                            BitmapFont.drawStringWith(0, graphics, countTexts[row], GameCanvas.screenWidth - padding, padding + listTop + (fontHeight + 1) * row, Graphics.TOP | Graphics.RIGHT);
                        }
                    }

                    if (currentPage.textId == 26) {
                        int listTop = fontHeight * 2 + 2;

                        for (int row = 0; row < 4; ++row) {
                            // Places each score by its left edge, moved left by spaceWidth for
                            // each character past the first; e.g. padding 22, spaceWidth 5 and
                            // "1200" give screenWidth - 44 - 15.
                            int length = scoreTexts[row].length();
                            if (length > 1) {
                                --length;
                            }

                            BitmapFont.drawStringWith(0, graphics, scoreTexts[row], GameCanvas.screenWidth - padding * 2 - spaceWidth * length, padding + listTop + (fontHeight + 1) * row, 20);
                        }
                    }
                }

                if (currentPage.layout == 3) {
                    BitmapFont.drawStringWith(0, graphics, currentPage.text, GameCanvas.screenWidth / 2, contentHeight / 2, 3);
                }
            }
        } else if (!isScrolling) {
            // Slide-out starts after resetScroll or a confirm on the last page, then performs
            // pendingResult.
            scrollDone = false;
            // Pages with textId 13, 25 and 26 skip the animation and act at once, setting
            // isScrolling back for the next page.
            if (currentPage.textId != 13 && currentPage.textId != 26 && currentPage.textId != 25) {
                // The slider rises two pixels per frame from lowerY while the box drops by x*y;
                // once the slider would pass bottomY, the stored action runs.
                if (lowerY - x * 2 >= bottomY) {
                    if (x * y < GameCanvas.screenHeight) {
                        boxTop = GameCanvas.screenHeight - (GameCanvas.labelIds.length + 2) * 14;
                        this.display.drawMenuBox(graphics, 200, GameCanvas.leftIcons, GameCanvas.rightIcons, GameCanvas.labelIds, GameCanvas.labelLengths, x * y, boxTop);
                    }

                    sliderSprite.drawCurrent(graphics, GameCanvas.screenWidth / 2, lowerY - x * 2, 5);
                    if (!paused) {
                        ++x;
                        ++y;
                        if (x * y % 3 == 0) {
                            sliderSprite.advance();
                        }
                    }
                } else {
                    sliderSprite.drawCurrent(graphics, GameCanvas.screenWidth / 2, bottomY, 5);
                    // pendingResult is run each frame this branch is reached, until the action
                    // changes the page or its scroll state.
                    handleAction(pendingResult);
                }
            } else {
                isScrolling = true;
                handleAction(pendingResult);
            }
        }

        paintItems(graphics);
        if (paused) {
            paintTitle(graphics);
        }

    }

    public void paintLevelPage(Graphics graphics) {
        graphics.setColor(3224013);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Upper bar sits 19 pixels above the bottom of the screen and the lower bar against it.
        graphics.drawImage(upperBar, 0, GameCanvas.screenHeight - 19 - upperBar.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(lowerBar, 0, GameCanvas.screenHeight - lowerBar.getHeight(), Graphics.TOP | Graphics.LEFT);
        String message;
        // Completion message: text 71 for a startIndex below 4, text 72 otherwise.
        if (showLevelDone) {
            this.display.drawMenuBox(graphics, 200, GameCanvas.topIcons, GameCanvas.bottomIcons, LevelTables.boxLeftTiles, LevelTables.boxRightTiles, 200, 0);
            if (startIndex < 4) {
                message = new String(BitmapFont.wrapText(0, GameCanvas.texts[71], textWidth), 0, BitmapFont.lastLength);
            } else {
                message = new String(BitmapFont.wrapText(0, GameCanvas.texts[72], textWidth), 0, BitmapFont.lastLength);
            }

            BitmapFont.drawStringWith(0, graphics, message, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
            paintOverlay(graphics, -1, -1);
        } else {
            if (isScrolling) {
                // The panel slides down from fully above the screen, its top at screenHeight/50 -
                // panelHeight + x*y, until x*y reaches panelHeight; setting selectedIndex to 0
                // then allows browsing.
                if (x * y < panelHeight) {
                    this.display.drawMenuBox(graphics, 100, LevelTables.panelTopTiles, LevelTables.panelBottomTiles, LevelTables.panelLeftTiles, LevelTables.panelRightTiles, GameCanvas.screenHeight / 50 - panelHeight + x * y, 0);
                    if (!paused) {
                        ++x;
                        ++y;
                    }
                } else {
                    this.display.drawMenuBox(graphics, 100, LevelTables.panelTopTiles, LevelTables.panelBottomTiles, LevelTables.panelLeftTiles, LevelTables.panelRightTiles, GameCanvas.screenHeight / 50, 0);
                    if (!paused) {
                        selectedIndex = 0;
                    }
                }
            } else if (!isScrolling) {
                // Slide-out: x falls while y rises, so x*y shrinks (for equal counters, (n-k)(n+k)
                // = n*n - k*k) and the panel moves back up; scrollDone is set once the product is
                // no longer above -screenHeight/50.
                if (GameCanvas.screenHeight / 50 - (panelHeight - x * y) > 0 - panelHeight) {
                    this.display.drawMenuBox(graphics, 100, LevelTables.panelTopTiles, LevelTables.panelBottomTiles, LevelTables.panelLeftTiles, LevelTables.panelRightTiles, GameCanvas.screenHeight / 50 - (panelHeight - x * y), 0);
                    if (!paused) {
                        --x;
                        ++y;
                    }
                } else {
                    scrollDone = true;
                }
            }

            if (selectedIndex == 0) {
                if (x * y > panelHeight) {
                    currentPage.sprite.draw(graphics, totalWidth - currentPage.sprite.frameWidth, GameCanvas.screenHeight / 50 + panelHeight - currentPage.sprite.frameHeight, currentPage.level, 20);
                    BitmapFont.drawStringWith(0, graphics, GameCanvas.texts[currentPage.titleId + currentPage.level], totalWidth / 2, GameCanvas.screenHeight / 8, 3);

                    // Levels above lastOpenLevel show the badge instead of their description.
                    if (currentPage.level <= ShopItem.lastOpenLevel) {
                        BitmapFont.drawStringWith(0, graphics, GameCanvas.texts[currentPage.textId + currentPage.level], margin, GameCanvas.screenHeight / 8 + lineHeight, 20);
                    } else {
                        // Shift binds looser than subtraction, so this halves the panel width
                        // minus the badge width, centring the badge.
                        int badgeX = GameCanvas.menuTile.frameWidth * LevelTables.panelTopTiles.length - badgeImage.getWidth() >> 1;
                        int badgeY = GameCanvas.screenHeight / 50 + GameCanvas.menuTile.frameHeight * 2 + lineHeight;
                        graphics.drawImage(badgeImage, badgeX, badgeY, 20);
                    }

                    // Arrows show only toward a level that exists in 0..3.
                    if (currentPage.level > 0) {
                        leftArrow.drawCurrent(graphics, totalWidth / 5 - leftArrow.frameWidth / 2, GameCanvas.screenHeight / 8, 6);
                    }

                    if (currentPage.level < 3) {
                        rightArrow.drawCurrent(graphics, totalWidth / 5 * 4, GameCanvas.screenHeight / 8, 6);
                    }
                }

                paintOverlay(graphics, -1, -1);
            }

            if (selectedIndex == 1) {
                // Until the arrow passes a third of the screen height, each frame moves it up by
                // slideSpeed, which doubles until it exceeds 8 and is then set to 8: steps 1, 2,
                // 4, 8, 16, 8, 16 and so on.
                if (slideY > GameCanvas.screenHeight / 3) {
                    graphics.setClip(GameCanvas.screenWidth - GameCanvas.screenWidth / 6, GameCanvas.screenHeight / 12 * 7, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    arrowSprite.drawCurrent(graphics, GameCanvas.screenWidth - GameCanvas.screenWidth / 6, slideY, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (!paused) {
                        ++y;
                        slideY -= slideSpeed;
                        if (slideSpeed > 8) {
                            slideSpeed = 8;
                        } else {
                            slideSpeed <<= 1;
                        }

                        arrowSprite.advance();
                    }
                } else if (scrollDone) {
                    this.display.drawLoadingBox();
                    handleAction(ShopItem.indexOf(currentPage.cells[currentPage.level]));
                }
            } else if (selectedIndex != 1) {
                arrowSprite.drawCurrent(graphics, GameCanvas.screenWidth - GameCanvas.screenWidth / 6, GameCanvas.screenHeight - arrowSprite.frameHeight - GameCanvas.screenHeight / 20, 20);
                paintOverlay(graphics, -1, -1);
            }
        }

        if (paused) {
            paintTitle(graphics);
        }

    }

    /**
     * Main menu keys: the key coded -7 runs the page's right key action, select runs its left key
     * action, and up and down browse entries.
     */
    public void handleMenuKey(int key) {
        switch (key) {
        case -7:
            beginScroll();
            handleAction(ShopItem.indexOf(currentPage.keyLow));
            break;
        case -6:
        case 8:
        case 53:
            // With checkBoxes[2] on, the first entry starts a Game with argument 5 directly
            // instead of running its key action.
            if (checkBoxes[2] && currentPage.level == 0) {
                transitioning = true;
                this.display.setNextScreen(new Game(this.display, currentPage.level, 5));
            } else {
                beginScroll();
                handleAction(ShopItem.indexOf(currentPage.keyHigh));
                scrollOffset = 0;
            }
            break;
        case 1:
        case 50:
            // Only cells 0..length - 3 are browsed, wrapping at both ends; e.g. 8 cells give
            // entries 0..5.
            --currentPage.level;
            if (currentPage.level < 0) {
                currentPage.level = currentPage.cells.length - 3;
            }

            // A cell of kind 9 is stepped over while fewer than two language codes exist.
            if (ShopItem.kindOf(currentPage.cells[currentPage.level]) == 9 && (GameCanvas.languageCodes == null || GameCanvas.languageCodes.length < 2)) {
                --currentPage.level;
            }
            break;
        case 6:
        case 56:
            ++currentPage.level;
            if (currentPage.level > currentPage.cells.length - 3) {
                currentPage.level = 0;
            }

            if (ShopItem.kindOf(currentPage.cells[currentPage.level]) == 9 && (GameCanvas.languageCodes == null || GameCanvas.languageCodes.length < 2)) {
                ++currentPage.level;
            }
        }

    }

    /**
     * Select keys resume and restart the menu music; other keys are ignored.
     */
    public void handlePausedKey(int key) {
        switch (key) {
        case -6:
        case 8:
        case 53:
            paused = false;
            this.display.playMusic("/menu.mid", true);
        default:
        }
    }

    /**
     * Language page: up and down browse with wraparound like the menu, and select stores the
     * highlighted language and opens page 13 through action 113.
     */
    public void handleSimpleKey(int key) {
        switch (key) {
        case -7:
            handleAction(ShopItem.indexOf(currentPage.keyLow));
            break;
        case -6:
        case 8:
        case 53:
            beginScroll();
            savedSelection = currentPage.level;
            handleAction(113);
            break;
        case 1:
        case 50:
            --currentPage.level;
            if (currentPage.level < 0) {
                currentPage.level = currentPage.cells.length - 3;
            }
            break;
        case 6:
        case 56:
            ++currentPage.level;
            if (currentPage.level > currentPage.cells.length - 3) {
                currentPage.level = 0;
            }
        }

    }

    /**
     * Keys count only after the slide-in has finished. Single pages act on their key cells;
     * multi-page text turns pages with select and the key coded -7, leaving from the first or last
     * page.
     */
    public void handleTextKey(int key) {
        if (scrollDone) {
            int target;
            switch (key) {
            case -7:
                // On the page with textId 12 the key coded -7 always slides out before acting.
                if (currentPage.textId == 12) {
                    resetScroll();
                    pendingResult = ShopItem.indexOf(currentPage.keyLow);
                } else {
                    target = ShopItem.indexOf(currentPage.keyLow);
                    if (pageCount == 1) {
                        if (currentPage.textId == 25) {
                            pendingResult = target;
                            resetScroll();
                            pageIndex = 1;
                        } else if (currentPage.layout == 0 || currentPage.textId == 13) {
                            handleAction(target);
                        } else {
                            resetScroll();
                            pageIndex = 1;
                            pendingResult = target;
                        }
                    } else if (selectedRow == 0) {
                        resetScroll();
                        pageIndex = 1;
                        pendingResult = target;
                    } else {
                        // Turns back one page; when moving back from the last page, selectedRow
                        // becomes 1 with more than two pages and 0 with exactly two.
                        textOffset -= rowSpan;
                        --pageIndex;
                        if (selectedRow == 1 && pageIndex == 1) {
                            selectedRow = 0;
                        }

                        if (selectedRow == 2) {
                            if (pageCount > 2) {
                                selectedRow = 1;
                            } else if (pageCount == 2) {
                                selectedRow = 0;
                            }

                            if (currentPage.layout == 4) {
                                handleAction(target);
                            }
                        }
                    }
                }
                break;
            case -6:
            case 8:
            case 53:
                target = ShopItem.indexOf(currentPage.keyHigh);
                // Option layouts 1 and 2 do no paging; select runs the highlighted cell's action.
                if (currentPage.layout != 1 && currentPage.layout != 2) {
                    if (pageCount == 1) {
                        // A target of 0 is ignored.
                        if (target == 0) {
                            break;
                        }

                        if (currentPage.layout == 0 || currentPage.textId == 13) {
                            handleAction(target);
                            break;
                        }

                        pendingResult = target;
                        resetScroll();
                        pageIndex = 1;
                    } else {
                        if (selectedRow == 2) {
                            if (isScrolling) {
                                y = 0;
                                x = 0;
                            }

                            pendingResult = target;
                            isScrolling = false;
                        } else {
                            // Turns forward one page, e.g. with 3 pages: select moves to page 2
                            // with row 1, the next select reaches page 3 and so row 2, and the
                            // next one leaves.
                            textOffset += rowSpan;
                            ++pageIndex;
                            if (selectedRow == 0) {
                                if (pageCount > 2) {
                                    ++selectedRow;
                                } else if (pageCount == 2) {
                                    selectedRow += 2;
                                }
                            }

                            if (selectedRow == 1 && pageIndex == pageCount) {
                                ++selectedRow;
                            }
                        }
                    }
                    break;
                }

                handleAction(ShopItem.indexOf(currentPage.cells[currentPage.level]));
                break;
            case 1:
            case 50:
                if (currentPage.layout == 1 || currentPage.layout == 2) {
                    if (currentPage.level <= 0) {
                        break;
                    }

                    --currentPage.level;
                    // Moves the highlight up one text row to match the new level.
                    scrollOffset -= BitmapFont.getLineHeight(0) + 1;
                }
                break;
            case 6:
            case 56:
                if (currentPage.layout == 1 || currentPage.layout == 2) {
                    // Down stops at cells.length - 3, the same bound as the other lists.
                    if (currentPage.level >= currentPage.cells.length - 3) {
                        break;
                    }

                    ++currentPage.level;
                    scrollOffset += BitmapFont.getLineHeight(0) + 1;
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Level page: the key coded -7 leaves through the right key action once browsing is allowed,
     * select confirms a level or dismisses the completion message, and left and right pick a
     * level.
     */
    public void handleLevelKey(int key) {
        switch (key) {
        case -7:
            if (selectedIndex == 0) {
                handleAction(ShopItem.indexOf(currentPage.keyLow));
            }
            break;
        case -6:
        case 8:
        case 53:
            if (selectedIndex != 1) {
                if (showLevelDone) {
                    showLevelDone = !showLevelDone;
                    // Dismissing the message returns to the main menu once story progress reaches
                    // 4.
                    if (Robinsons.lastOpenStoryLevel >= 4) {
                        openPage(0);
                    }
                } else if (selectedIndex == 0 && currentPage.level <= ShopItem.lastOpenLevel) {
                    // Input stays off until a later onShow, so the exit animation cannot be
                    // interrupted.
                    this.display.inputEnabled = false;
                    isScrolling = false;
                    selectedIndex = 1;
                }
            }
            break;
        case 2:
        case 52:
            // Browsing stays within 0..3, stepping the shared sprite along with the level.
            if (currentPage.level > 0) {
                --currentPage.level;
                currentPage.sprite.retreat();
            }
            break;
        case 5:
        case 54:
            if (currentPage.level < 3) {
                ++currentPage.level;
                currentPage.sprite.advance();
            }
        }

    }

    /**
     * 1 runs the highlighted cell's action, 2 goes back, 3 and 4 start a Game, 5 stops the
     * display, 6 resets progress, 14 and 15 open links, 200, 201 and 400 toggle options, 300
     * commits the language, and 100..115 open pages.
     */
    public void handleAction(int action) {
        switch (action) {
        case 1:
            handleAction(ShopItem.indexOf(currentPage.cells[currentPage.level]));
            return;
        case 2:
            goBack();
            return;
        case 3:
            this.display.setNextScreen(new Game(this.display, currentPage.level, 0));
            return;
        case 4:
            this.display.setNextScreen(new Game(this.display, currentPage.level, 1));
            return;
        case 5:
            this.display.running = false;
            return;
        case 6:
            // Resets progress, then syncs the check boxes and score texts, stops the music if the
            // reset left it off, locks levels above 0 and goes back.
            Robinsons.clearProgress();
            checkBoxes[0] = Robinsons.musicOn;
            checkBoxes[1] = Robinsons.vibrationOn;
            checkBoxes[2] = Robinsons.tipsOn;
            if (!Robinsons.musicOn) {
                this.display.stopMusic();
            }

            for (int i = 0; i < 4; ++i) {
                scoreTexts[i] = Integer.toString(Robinsons.scores[i]);
                countTexts[i] = Integer.toString(Robinsons.arcadeScores[i]);
            }

            ShopItem.lastOpenLevel = 0;
            startIndex = 0;
            handleAction(2);
            return;
        case 14:
            // Errors from the platform request are ignored; the display stops running either way.
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.portalUrl);
            } catch (Exception e) {
            }

            this.display.running = false;
            return;
        case 15:
            try {
                GameCanvas.midlet.platformRequest(GameCanvas.demoUrls[GameCanvas.currentLanguage]);
            } catch (Exception e) {
            }

            this.display.running = false;
            return;
        case 200:
            checkBoxes[0] = !checkBoxes[0];
            Robinsons.musicOn = !Robinsons.musicOn;
            if (Robinsons.musicOn) {
                this.display.playMusic("/menu.mid", true);
            } else {
                this.display.stopMusic();
            }

            Robinsons.saveProgress();
            return;
        case 201:
            checkBoxes[1] = !checkBoxes[1];
            Robinsons.vibrationOn = !Robinsons.vibrationOn;
            if (Robinsons.vibrationOn) {
                GameCanvas.vibrate(300);
            }

            Robinsons.saveProgress();
            return;
        case 300:
            // Commits the language picked on the language page, then returns to the main menu
            // through action 100.
            Robinsons.language = savedSelection;
            this.display.setLanguage(this.savedSelection);
            Robinsons.saveProgress();
            handleAction(100);
            return;
        case 400:
            checkBoxes[2] = !checkBoxes[2];
            // Passes the negation of tipsOn, while the check box flips on its own.
            Robinsons.setAudioFlags(!Robinsons.tipsOn);
            Robinsons.saveProgress();
            return;
        default:
            // actions 100..115 open the page with that index
            if (action >= 100 && action < 116) {
                openPage(action - 100);
            }

        }
    }
}
