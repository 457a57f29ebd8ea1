/*
 * Shows the first screen after the intro. Mode 0 is a scrollable list of per-language images for
 * choosing a language. Mode 1 is a wrapped text message with two soft keys; the key pressed sets
 * Robinsons.musicOn, and control then passes to the parent menu screen. Keys only advance
 * pendingMode, and update performs the change, so transitions happen during the frame's update
 * step. With fewer than two language codes, the list is skipped and language 0 is used.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LanguageMenu extends BaseScreen {
    /**
     * Evaluated once, when the class is first initialized, using GameCanvas.screenHeight at that
     * moment.
     */
    private static final int listBottom = GameCanvas.screenHeight - 40;
    private MenuScreen parentScreen;
    private GameDisplay game;
    public Image leftPanelImage;
    public Image scrollArrowImage;
    public SpriteAnimator panelButton;
    public boolean hidden;
    public int panelWidth;
    public int leftSoftkey;
    public int rightSoftkey;
    /**
     * 0 shows the language list and 1 shows the message. -1 turns off both drawing and updates.
     * pendingMode runs ahead of mode until update catches up.
     */
    public int mode;
    public Object[] items;
    public int itemHeight;
    public int topIndex;
    public int visibleCount;
    public int selectedIndex;
    public int pendingMode;
    public boolean confirmed;
    public int rowHeight;

    public LanguageMenu(MenuScreen parent, GameDisplay game, int mode) {
        this.parentScreen = parent;
        this.game = game;
        // With no choice to make, language 0 is saved and applied at once, and the screen opens on
        // the message.
        if (GameCanvas.languageCodes == null || GameCanvas.languageCodes.length < 2) {
            mode = 1;
            Robinsons.language = 0;
            Robinsons.saveProgress();
            game.applySavedLanguage();
            this.initMessage();
        }

        // A single image holds both scroll arrows: the upper half is used for up and the lower
        // half for down.
        this.scrollArrowImage = GameDisplay.loadImage((short) 1010);
        this.mode = mode;
        this.pendingMode = mode;
    }

    public void handleKey(int key) {
        switch (key) {
            case -7:
                // The right soft key acts only in mode 1, where it chooses the negative answer.
                if (this.mode > -1 && this.mode < 2 && this.mode == 1) {
                    this.confirmed = false;
                    ++this.pendingMode;
                }
                break;
            case -6:
            // The left soft key, FIRE and '5' confirm. In mode 1 they choose the positive answer;
            // in mode 0 they accept the highlighted language.
            case 8:
            case 53:
                if (this.mode > -1 && this.mode < 2) {
                    if (this.mode == 1) {
                        this.confirmed = true;
                    }

                    ++this.pendingMode;
                }
                break;
            // UP or '2' moves the highlight up, and the list scrolls up with it when it passes the
            // top row.
            case 1:
            case 50:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }

                if (this.selectedIndex <= this.topIndex) {
                    this.topIndex = this.selectedIndex;
                }
                break;
            case 6:
            case 56:
                if (this.selectedIndex < this.items.length - 1) {
                    ++this.selectedIndex;
                }

                // The list scrolls down when the highlight moves past the last visible row, unless
                // every item already fits on screen.
                if (this.selectedIndex >= this.topIndex + this.visibleCount && this.visibleCount != this.items.length) {
                    ++this.topIndex;
                }
        }

    }

    public void onKeyRelease(int key) {
    }

    public void onResume() {
    }

    /**
     * /lp__<code> holds a short byte length followed by that many bytes of image data. A missing
     * resource or a read failure throws to the caller.
     */
    public static Image loadLanguageImage(int index) throws Exception {
        String path = "/lp__" + GameCanvas.languageCodes[index];
        DataInputStream dis = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(path));
        byte[] data = new byte[dis.readShort()];
        dis.readFully(data);
        dis.close();
        Image image = Image.createImage(data, 0, data.length);

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            // ignore
        }

        return image;
    }

    public void onShow() {
        Image sheet = GameDisplay.loadImage((short) 0);
        // Crops a 144x20 button strip from the origin of sheet 0, and a 28x25 corner panel from
        // (138,38).
        Image buttonStrip = Image.createImage(sheet, 0, 0, 144, 20, 0);
        this.leftPanelImage = Image.createImage(sheet, 138, 38, 28, 25, 0);
        this.panelButton = new SpriteAnimator(buttonStrip, 8, 0);
        this.panelWidth = 1;
        if (this.mode == 0) {
            this.leftSoftkey = 4;
            this.rightSoftkey = -1;
            int count = GameCanvas.languageCodes.length;
            this.items = new Image[count];

            try {
                for (int index = 0; index < count; ++index) {
                    Image image = loadLanguageImage(index);
                    if (index == 0) {
                        // Row height comes from the first image only. For example, a screen height
                        // of 320 gives listBottom 280, and a 20-pixel image gives rowHeight 22, so
                        // visibleCount is 248/22 + 1 = 12, capped at the item count.
                        this.itemHeight = image.getHeight();
                        this.rowHeight = this.itemHeight + 2;
                        this.visibleCount = (listBottom - 32) / this.rowHeight + 1;
                        if (this.visibleCount > count) {
                            this.visibleCount = count;
                        }
                    }

                    this.items[index] = image;
                }
            } catch (Exception e) {
                // ignore
            }
        } else if (this.mode == 1) {
            this.initMessage();
        }

    }

    private void initMessage() {
        this.leftSoftkey = 4;
        this.rightSoftkey = 3;
        this.items = new Object[1];
        int maxWidth = GameCanvas.screenWidth * 8 / 10;
        // The string is built from the first BitmapFont.lastLength characters of the wrapped
        // header, which is wrapped to 80% of the screen width.
        this.items[0] = new String(BitmapFont.wrapText(1, GameCanvas.headers[0], maxWidth), 0, BitmapFont.lastLength);
    }

    public void clearPanel() {
        this.panelButton = null;
        this.leftPanelImage = null;
    }

    public void onPause() {
    }

    public void update(long time) {
        if (this.mode != -1) {
            if (this.mode != this.pendingMode) {
                // Leaving the list saves the highlighted language, applies it and builds the
                // message text in that language; the mode then moves on to the message.
                if (this.mode == 0) {
                    Robinsons.language = this.selectedIndex;
                    Robinsons.saveProgress();
                    this.game.applySavedLanguage();
                    this.initMessage();
                }

                // Leaving the message stores the soft-key answer and hands control back to the
                // parent menu screen.
                if (this.mode == 1) {
                    this.mode = this.pendingMode;
                    this.clearPanel();
                    Robinsons.musicOn = this.confirmed;
                    this.game.setNextScreen(this.parentScreen);
                }

                this.mode = this.pendingMode;
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.mode != -1) {
            // The box is anchored to the bottom, with one 14-pixel row per label plus two rows for
            // its edges. For example, a height of 320 with 20 labels gives boxY 12.
            int boxY = GameCanvas.screenHeight - (GameCanvas.labelIds.length + 2) * 14;
            ((GameCanvas) this.game).drawMenuBox(graphics, 200, GameCanvas.leftIcons, GameCanvas.rightIcons, GameCanvas.labelIds, GameCanvas.labelLengths, 0, boxY);
            this.drawArrows(graphics);
            if (this.mode == 0) {
                this.drawList(graphics);
            } else if (this.mode == 1) {
                this.drawMessage(graphics);
            }
        }
    }

    public void drawArrows(Graphics graphics) {
        if (!this.hidden) {
            if (this.leftSoftkey >= 0) {
                graphics.drawImage(this.leftPanelImage, -4, GameCanvas.screenHeight - this.leftPanelImage.getHeight(), 20);
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT. The right panel mirrors
                // the left one, shifted 4 pixels off screen.
                this.panelButton.draw(graphics, this.panelWidth, GameCanvas.screenHeight - 1, this.leftSoftkey, 36);
            }

            if (this.rightSoftkey >= 0) {
                graphics.drawImage(this.leftPanelImage, GameCanvas.screenWidth - this.leftPanelImage.getWidth() + 4, GameCanvas.screenHeight - this.leftPanelImage.getHeight(), 20);
                this.panelButton.draw(graphics, GameCanvas.screenWidth - this.panelWidth, GameCanvas.screenHeight - 1, this.rightSoftkey, 40);
            }
        }
    }

    public void drawList(Graphics graphics) {
        int count = this.items.length;
        int centerX = GameCanvas.screenWidth >> 1;
        int y = 32;
        int bottom = listBottom;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Draws rows starting at topIndex until the items run out or the next row would start
        // below listBottom. The highlighted row gets a filled bar behind its image.
        for (int index = this.topIndex; index < count && y < bottom; y += this.rowHeight) {
            Image image = (Image) this.items[index];
            if (index == this.selectedIndex) {
                graphics.setColor(10972695);
                graphics.fillRect(20, y - 1, GameCanvas.screenWidth - 40, this.rowHeight);
            }

            graphics.drawImage(image, centerX, y, 17);
            ++index;
        }

        // The arrows sit 10 pixels below the last drawn row. Up is drawn left of centre when rows
        // are hidden above, and down is drawn right of centre when rows remain below.
        y += 10;
        int arrowHeight = this.scrollArrowImage.getHeight();
        int arrowWidth = this.scrollArrowImage.getWidth();
        if (this.topIndex > 0) {
            drawClipped(graphics, this.scrollArrowImage, 0, 0, arrowWidth, arrowHeight >> 1, (GameCanvas.screenWidth >> 1) - arrowWidth, y);
        }

        if (this.topIndex < count - this.visibleCount) {
            drawClipped(graphics, this.scrollArrowImage, 0, arrowHeight >> 1, arrowWidth, arrowHeight >> 1, (GameCanvas.screenWidth >> 1) + arrowWidth, y);
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawMessage(Graphics graphics) {
        int y = 32;
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BitmapFont.drawStringWith(0, graphics, (String) this.items[0], GameCanvas.screenWidth / 2, y, 3);
    }

    /**
     * Clips to the destination rectangle and offsets the image, so that only the source rectangle
     * at (srcX, srcY) shows at (x, y). The clip is left set, so callers must reset it afterwards.
     */
    public static final void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
}
