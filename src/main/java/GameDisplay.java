/*
 * Runs the whole application on one thread. run() lays out the screen, plays a timed intro, loads
 * sprite and configuration resources, and then loops over screens, taking at least 40 ms per
 * frame. All drawing goes into an off-screen buffer. repaintAndWait sets a pending flag, asks the
 * canvas to repaint, and blocks until paint has copied the buffer to the display and cleared the
 * flag. Key events arrive on the system thread and are queued under a lock on keyCodes; the loop
 * drains that queue into the current screen. Screen changes requested through setNextScreen take
 * effect only at the start of the next frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameDisplay extends GameCanvas implements Runnable, GameView {
    /**
     * Singleton set by the constructor; the static repaintAndWait repaints through it, so it must
     * be set before any frame is drawn.
     */
    public static GameDisplay instance;
    public boolean running;
    public boolean paused;
    public boolean inputEnabled;
    public Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Queued key events, at most 64. A keyActions entry is 0 for a press and 1 for a release, and
     * keyCount is the number of pending entries; events past 64 are dropped.
     */
    public int[] keyCodes = new int[0x40];
    public byte[] keyActions = new byte[0x40];
    public byte keyCount;
    public static Vector[] taskQueues = new Vector[6];
    public static Random random = new Random();
    public BaseScreen currentScreen;
    public BaseScreen nextScreen;
    public static Image splashImage;
    public static Image logoImage;
    public static Image introImage;
    /**
     * Frame-time factor where 256 means a frame of 40 ms or less. Slower frames raise it in
     * proportion, up to 1792.
     */
    public static int frameScale;
    /**
     * Reference time for the intro stages. initLayout sets it 3000 ms ahead, and resumeGame shifts
     * it by the time spent paused.
     */
    public long introStartTime;
    public long pauseTime;
    public static boolean showIntro;
    public long lastFrameTime;
    /**
     * The sprite ids and config values keep -1 unless loadConfig reads a tagged entry for them. A
     * negative startSpriteId or menuSpriteId means that sprite is not built.
     */
    public static int menuSpriteId = -1;
    public static int configByte1 = -1;
    public static int configByte2 = -1;
    public static int configByte3 = -1;
    public static int configByte4 = -1;
    public static int configByte5 = -1;
    public static int configByte6 = -1;
    public static int startSpriteId = -1;
    public static int configByte8 = -1;
    public static int configByte9 = -1;
    public static int configByte10 = -1;
    public static int turretSpriteId = -1;
    public static int configByte12 = -1;
    public static int configByte13 = -1;
    public static int configByte14 = -1;
    public static int heroSpriteId = -1;
    public static Sprite startSprite;
    public static Sprite menuSprite;
    public boolean firstStart;
    /**
     * The last four pressed keys, oldest first, used to detect the key sequences in the main loop.
     */
    public int[] recentKeys = new int[4];
    public boolean repaintRequested;
    /**
     * Contents of /0.bin, read once on the first loadColors call and kept for later palette
     * lookups.
     */
    private static byte[] spriteData;
    /**
     * Set by the loop thread and cleared by paint on the UI thread, so it is volatile to make the
     * handshake visible across threads.
     */
    private static volatile boolean repaintPending;

    public GameDisplay(MIDlet midlet) {
        // Set first, so everything that follows can reach this object through the singleton.
        instance = this;
        GameCanvas.midlet = midlet;
        this.running = true;
        showIntro = true;
        this.inputEnabled = false;
        Robinsons.initialize();
        GameCanvas.appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        // When no saved progress loads, the application is treated as a first start with language
        // 0. firstStart later makes initLayout skip the saved language and makes the language menu
        // open on its list.
        if (!Robinsons.loadProgress()) {
            this.firstStart = true;
            Robinsons.language = 0;
        }

        // Uses GameCanvas.screenWidth as it stands at construction; initLayout reads the real
        // canvas width only later.
        super.lineLength = GameCanvas.screenWidth / 10 * 7;
        super.lineStep = GameCanvas.screenWidth / 20;
    }

    public static Image loadImage(short id) {
        return loadImage(id, false);
    }

    /**
     * A localized image is named "/<id>__<code>.png", using language 0 when currentLanguage is
     * negative. Any failure is swallowed and returns null, so callers must accept null. The 50 ms
     * sleep only runs after a successful load.
     */
    public static Image loadImage(short id, boolean localized) {
        Image image = null;

        try {
            if (localized) {
                int language = GameCanvas.currentLanguage;
                if (language < 0) {
                    language = 0;
                }

                image = Image.createImage("/" + id + "__" + GameCanvas.languageCodes[language] + ".png");
            } else {
                image = Image.createImage("/" + id + ".png");
            }

            Thread.sleep(50L);
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Copies the buffer only when repaintAndWait has requested it; any other repaint draws
     * nothing. Before the buffer exists, the display Graphics itself is stored as bufferGraphics.
     * Anchor 20 is TOP|LEFT.
     */
    public synchronized void paint(Graphics graphics) {
        if (!repaintPending) return;
        if (this.buffer != null) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(this.buffer, 0, 0, 20);
        } else {
            bufferGraphics = graphics;
        }

        // Clearing the flag releases the loop thread waiting in repaintAndWait.
        repaintPending = false;
    }

    /**
     * Derives every layout metric from the real canvas size. For a 240x320 screen: unitWidth 30,
     * unitHeight 41 (40 plus one), lineHeight 231, panelHeight 272, menuX 134, menuY 137.
     */
    public void initLayout() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        this.buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        bufferGraphics = this.buffer.getGraphics();
        GameCanvas.unitWidth = GameCanvas.screenWidth / 8;
        GameCanvas.unitHeight = GameCanvas.screenHeight / 8;
        ++GameCanvas.unitHeight;
        GameCanvas.lineHeight = 722 * GameCanvas.screenHeight / 1000;
        GameCanvas.panelHeight = 85 * GameCanvas.screenHeight / 100;
        GameCanvas.marginX = GameCanvas.screenWidth * 7 / 100;
        GameCanvas.panelWidth = GameCanvas.screenWidth / 10 * 7;
        GameCanvas.menuX = GameCanvas.screenWidth * 56 / 100;
        GameCanvas.menuY = GameCanvas.screenHeight * 43 / 100;
        GameCanvas.menuGap = GameCanvas.screenHeight * 12 / 100;
        GameCanvas.marginY = 13 * GameCanvas.screenWidth / 100;
        GameCanvas.footerY = 198;
        introImage = loadImage((short) 18);
        splashImage = loadImage((short) 6);
        // The intro stages in run() are timed from this moment, 3 s after layout.
        this.introStartTime = System.currentTimeMillis() + 3000L;
        this.pauseTime = 0L;
        // Left and right border icons share the top and bottom tile tables.
        GameCanvas.topIcons = LevelTables.boxTopTiles;
        GameCanvas.bottomIcons = LevelTables.boxBottomTiles;
        GameCanvas.leftIcons = GameCanvas.topIcons;
        GameCanvas.rightIcons = GameCanvas.bottomIcons;
        // One menu-box row per 14 pixels, less two rows for the box edges. For a height of 320
        // this gives 20 rows: rows 0 to 9 get length 3 and id 11, rows 11 to 19 get length 5 and
        // id 9, and the middle row 10 is then overridden to length 4 and id 10.
        int rowCount = GameCanvas.screenHeight / 14;
        rowCount -= 2;
        GameCanvas.labelIds = new int[rowCount];
        GameCanvas.labelLengths = new int[rowCount];
        int length = 3;

        for (int row = 0; row < rowCount; ++row) {
            if (row == rowCount / 2) {
                length += 2;
            }

            GameCanvas.labelLengths[row] = length;
            GameCanvas.labelIds[row] = 14 - length;
        }

        GameCanvas.labelLengths[rowCount / 2] = 4;
        GameCanvas.labelIds[rowCount / 2] = 10;
        // /lang holds a string array of language codes, followed by UTF key/value pairs.
        DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        int firstIndex = 0;

        try {
            // Any code without a matching text resource is dropped. The codes that survive are
            // compacted to the front of the same array, and languageCount counts them.
            GameCanvas.languageCodes = GameCanvas.readStringArray(langStream);
            GameCanvas.languageCount = 0;

            // keep only the languages whose text file exists
            for (int index = 0; index < GameCanvas.languageCodes.length; ++index) {
                try {
                    (new DataInputStream(this.getClass().getResourceAsStream("/text__" + GameCanvas.languageCodes[index] + ".txt"))).close();
                    System.gc();
                } catch (Exception e) {
                    GameCanvas.languageCodes[index] = null;
                    continue;
                }

                GameCanvas.languageCodes[GameCanvas.languageCount++] = GameCanvas.languageCodes[index];
            }

            int entryIndex = 1;
            GameCanvas.demoUrls = new String[GameCanvas.languageCount];
            GameCanvas.demoMessages = new String[GameCanvas.languageCount];

            // read key/value entries until the end of the stream
            while (true) {
                String key = langStream.readUTF();
                // The "demo" key carries no value, so no second string is read for it.
                if ("demo".equals(key)) {
                    GameCanvas.demoMode = true;
                } else {
                    String value = langStream.readUTF();
                    int keyLength = key.length();
                    if ("portalURL".equals(key)) {
                        GameCanvas.portalUrl = value;
                    }

                    int index;
                    // Only keys of exactly "demoURL__" plus two characters are used. Those last
                    // two characters are compared with each kept language code. For example, an
                    // 11-character key "demoURL__xx" fills demoUrls at the index whose code is
                    // "xx".
                    if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2) {
                        for (index = 0; index < GameCanvas.languageCount; ++index) {
                            if (key.startsWith(GameCanvas.languageCodes[index], keyLength - 2)) {
                                GameCanvas.demoUrls[index] = value;
                            }
                        }
                    }

                    if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
                        for (index = 0; index < GameCanvas.languageCount; ++index) {
                            if (key.startsWith(GameCanvas.languageCodes[index], keyLength - 2)) {
                                GameCanvas.demoMessages[index] = value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A returning player gets the saved language; a first start uses language 0 until a
            // language is picked in the language menu.
            if (!this.firstStart) {
                this.applySavedLanguage();
            } else {
                GameCanvas.currentLanguage = 0;
                this.loadFont();
                this.measureText();
            }

        } finally {
            try {
                langStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The font must be loaded before the text is measured, because measuring depends on it.
     */
    public void applySavedLanguage() {
        this.setLanguage(Robinsons.language);
        this.loadFont();
        this.measureText();
    }

    /**
     * /l holds an image count byte, a short entry count, and then tag/value byte pairs. Tags 0 to
     * 15 fill the static fields. The value of any other tag is read and discarded so the stream
     * stays aligned. If reading fails, the defaults stay at -1.
     */
    private void loadConfig() {
        byte imageCount = 0;

        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            imageCount = dis.readByte();

            for (short count = dis.readShort(); count-- > 0;) {
                switch (dis.readByte()) {
                    case 0:
                        menuSpriteId = dis.readByte();
                        break;
                    case 1:
                        configByte1 = dis.readByte();
                        break;
                    case 2:
                        configByte2 = dis.readByte();
                        break;
                    case 3:
                        configByte3 = dis.readByte();
                        break;
                    case 4:
                        configByte4 = dis.readByte();
                        break;
                    case 5:
                        configByte5 = dis.readByte();
                        break;
                    case 6:
                        configByte6 = dis.readByte();
                        break;
                    case 7:
                        startSpriteId = dis.readByte();
                        break;
                    case 8:
                        configByte8 = dis.readByte();
                        break;
                    case 9:
                        configByte9 = dis.readByte();
                        break;
                    case 10:
                        configByte10 = dis.readByte();
                        break;
                    case 11:
                        turretSpriteId = dis.readByte();
                        break;
                    case 12:
                        configByte12 = dis.readByte();
                        break;
                    case 13:
                        configByte13 = dis.readByte();
                        break;
                    case 14:
                        configByte14 = dis.readByte();
                        break;
                    case 15:
                        heroSpriteId = dis.readByte();
                        break;
                    default:
                        dis.readByte();
                }
            }

            dis.close();
        } catch (Exception e) {
        }

        // Runs even when /l failed, with whatever image count was read, or 0.
        Sprite.initImages(imageCount);

        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/fr"));
            Sprite.loadTiles(dis);
            dis.close();
            // /spr holds a short sprite count followed by the frame data of each sprite, in order.
            // Each sprite stores its own index.
            dis = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
            short spriteCount = dis.readShort();
            Sprite.initSprites(spriteCount);

            for (int index = 0; index < spriteCount; ++index) {
                Sprite sprite = new Sprite();
                sprite.readFrames(dis);
                sprite.spriteIndex = index;
                Sprite.sprites[index] = sprite;
            }

            dis.close();
        } catch (Exception e) {
        }

        // Both sprites are built only when /l supplied their ids, and they are made visible at
        // once. Their frame images are loaded with different arguments: -1 for the start sprite
        // and 0 for the menu sprite.
        if (startSpriteId >= 0) {
            startSprite = new Sprite(Sprite.acquire(startSpriteId));
            startSprite.visible = true;
            startSprite.loadFrameImages(-1);
        }

        if (menuSpriteId >= 0) {
            menuSprite = new Sprite(Sprite.acquire(menuSpriteId));
            menuSprite.visible = true;
            menuSprite.loadFrameImages(0);
        }

    }

    public void run() {
        this.initLayout();
        // Intro timeline relative to introStartTime T: before T the intro image is shown on black.
        // From T to T+1.5 s the logo, or drawn text, is shown. From T+3 s the splash is shown.
        // After T+6 s the configuration loads and the language menu follows. Between T+1.5 s and
        // T+3 s nothing new is drawn, so the last frame stays on screen.
        if (showIntro) {
            logoImage = loadImage((short) 6, true);
            int done = 0;

            while (done == 0) {
                if (!this.paused) {
                    if (System.currentTimeMillis() < this.introStartTime) {
                        bufferGraphics.setColor(0, 0, 0);
                        bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        bufferGraphics.drawImage(introImage, (GameCanvas.screenWidth - introImage.getWidth()) / 2, (GameCanvas.screenHeight - introImage.getHeight()) / 2, 20);
                    } else if (System.currentTimeMillis() > this.introStartTime && System.currentTimeMillis() < this.introStartTime + 1500L) {
                        bufferGraphics.setColor(3290260);
                        bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (GameCanvas.logo == null) {
                            // Discards any keys queued during the intro.
                            this.keyCount = 0;
                            String text = "k e l o|v  |   i|n  |   a||kelovina works";
                            int textWidth = BitmapFont.stringWidth(1, text);
                            int textHeight = BitmapFont.measureChars(1, text.toCharArray());
                            bufferGraphics.setColor(51);
                            bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            BitmapFont.drawStringWith(1, bufferGraphics, text, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - (textHeight >> 1), 1);
                            bufferGraphics.setColor(16777215);
                            int fontHeight = BitmapFont.getLineHeight(1);
                            // Outlines the text block below its first line, with a height of four
                            // text lines plus spacing.
                            bufferGraphics.drawRect((GameCanvas.screenWidth >> 1) - (textWidth >> 1), (GameCanvas.screenHeight >> 1) - (textHeight >> 1) + fontHeight, textWidth, 1 + (fontHeight + 1) * 4);
                        } else {
                            bufferGraphics.drawImage(GameCanvas.logo, (GameCanvas.screenWidth - GameCanvas.logo.getWidth()) / 2, (GameCanvas.screenHeight - GameCanvas.logo.getHeight()) / 2, 20);
                        }
                    } else if (System.currentTimeMillis() > this.introStartTime + 3000L) {
                        bufferGraphics.setColor(292059);
                        bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
                        bufferGraphics.setColor(5505732);
                        bufferGraphics.fillRect(0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1);
                        int splashHeight = splashImage.getHeight();
                        // Shift binds more loosely than minus, so this is (screenWidth - width) >>
                        // 1, the centering offset. For a 240-wide screen and a 176-wide image,
                        // splashX is 32.
                        int splashX = GameCanvas.screenWidth - splashImage.getWidth() >> 1;
                        int splashY = GameCanvas.screenHeight - splashHeight >> 1;
                        int offset;
                        if (splashX > 0) {
                            // fill the side margins with 10-pixel strips of the splash image
                            for (offset = 0; offset < splashX; offset += 10) {
                                // Each strip clips a 10-pixel column and draws the image at that
                                // column, so the image's leftmost 10 pixels repeat outward to both
                                // edges. With splashX 32, strips start at 0, 10, 20 and 30; the
                                // last one overlaps the centred image, which is drawn over it
                                // afterwards.
                                bufferGraphics.setClip(offset, 0, 10, GameCanvas.screenHeight);
                                bufferGraphics.drawImage(splashImage, offset, splashY, 20);
                                bufferGraphics.setClip(GameCanvas.screenWidth - offset - 10, 0, 10, GameCanvas.screenHeight);
                                bufferGraphics.drawImage(splashImage, GameCanvas.screenWidth - offset - 10, splashY, 20);
                            }

                            bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }

                        bufferGraphics.drawImage(splashImage, splashX, splashY, 20);
                        if (logoImage != null) {
                            // Anchor 17 is TOP|HCENTER. The y value puts the logo's bottom edge 72
                            // pixels below the splash centre.
                            offset = splashY + (splashHeight >> 1) + (72 - logoImage.getHeight());
                            bufferGraphics.drawImage(logoImage, GameCanvas.screenWidth >> 1, offset, 17);
                        }
                    }

                    if (System.currentTimeMillis() > this.introStartTime + 6000L) {
                        // The configuration loads here, after the intro images have been shown,
                        // and the intro images are then released.
                        this.loadConfig();
                        done = 1;
                        showIntro = false;
                        introImage = null;
                        GameCanvas.logo = null;
                        splashImage = null;
                        logoImage = null;
                        MenuScreen menu = new MenuScreen(this, 9, false, 0, -1);
                        this.inputEnabled = true;
                        // A first start opens the language list (mode 0); otherwise it opens the
                        // message (mode 1). Both lead to the menu screen afterwards.
                        this.setNextScreen(new LanguageMenu(menu, this, this.firstStart ? 0 : 1));
                    }

                    repaintAndWait();
                }
            }
        }

        // The loop ends only when running is false. shutdown runs only if the game is not paused
        // at that moment.
        do {
            if (!this.running) {
                if (!this.running && !this.paused) {
                    this.shutdown();
                }

                return;
            }

            if (!this.paused) {
                if (this.repaintRequested) {
                    this.repaintRequested = false;
                    repaintAndWait();
                }

                long frameStart = System.currentTimeMillis();
                // The old screen releases its images before the new one is shown, and the swap
                // happens before any keys reach the new screen.
                if (this.nextScreen != null) {
                    if (this.currentScreen != null) {
                        this.currentScreen.clearPanel();
                        this.currentScreen = null;
                    }

                    this.currentScreen = this.nextScreen;
                    this.currentScreen.onShow();
                    this.nextScreen = null;
                }

                int index = 0;
                // The lock is held while keys are dispatched, so key callbacks on the system
                // thread wait until the queue is drained and reset.
                synchronized (this.keyCodes) {
                    while (index < this.keyCount) {
                        byte action = this.keyActions[index];
                        int key = this.keyCodes[index++];
                        if (action == 0) {
                            this.currentScreen.handleKey(key);
                            // Shifts the history left by one, keeping the three most recent keys
                            // before the new one.
                            for (int k = 1; k < 4; ++k) {
                                this.recentKeys[k - 1] = this.recentKeys[k];
                            }

                            this.recentKeys[3] = key;
                            // key sequence #01* finishes the current board, #10* toggles Game.muted
                            if (this.recentKeys[0] == Canvas.KEY_POUND && key == Canvas.KEY_STAR) {
                                if (this.recentKeys[1] == Canvas.KEY_NUM0 && this.recentKeys[2] == Canvas.KEY_NUM1) {
                                    Game game = Game.instance;
                                    if (game != null) {
                                        game.board.finished = true;
                                        game.skipRequested = true;
                                    }
                                } else if (this.recentKeys[1] == Canvas.KEY_NUM1 && this.recentKeys[2] == Canvas.KEY_NUM0) {
                                    Game.muted = !Game.muted;
                                }
                            }
                        } else {
                            this.currentScreen.onKeyRelease(key);
                        }
                    }

                    this.keyCount = 0;
                }

                // Each frame draws first and then advances the screen's state, using the current
                // time.
                this.currentScreen.paint(bufferGraphics);
                this.currentScreen.update(System.currentTimeMillis());
                repaintAndWait();
                // Frames faster than 40 ms sleep out the remainder and reset the scale to 256.
                // Slower frames average the current and the previous slow frame times and multiply
                // by 65536/10240, which is 6.4. For example, frames of 60 and 80 ms average 70,
                // giving 448. Since 40 ms times 6.4 is 256, the cap of 1792 corresponds to 280 ms.
                if (System.currentTimeMillis() - frameStart < 40L) {
                    this.sleepFor(40L - (System.currentTimeMillis() - frameStart));
                    frameScale = 256;
                } else {
                    int elapsed = (int)(System.currentTimeMillis() - frameStart);
                    frameScale = (int)((this.lastFrameTime + (long)elapsed) / 2L);
                    frameScale <<= 8;
                    frameScale <<= 8;
                    frameScale /= 10240;
                    if (frameScale > 1792) {
                        frameScale = 1792;
                    }

                    // lastFrameTime is updated only on slow frames, so the average always pairs
                    // with the most recent slow frame.
                    this.lastFrameTime = (long)elapsed;
                    Thread.yield();
                }
            }
        } while(true);
    }

    /**
     * Works out to value * frameScale / 256, truncated. For example, 10 with frameScale 448 gives
     * 2560, then 4480, then 17. At the 1792 cap, inputs above about 4681 exceed int range.
     */
    public static int scaleByFrame(int value) {
        value <<= 8;
        value = frameScale * value >> 8;
        value >>= 8;
        return value;
    }

    public void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    /**
     * The screen clears its panel before the midlet drops its references and tells the platform it
     * is finished.
     */
    public void shutdown() {
        this.running = false;
        if (this.currentScreen != null) {
            this.currentScreen.clearPanel();
            this.currentScreen = null;
        }

        ((Robinsons)midlet).clearReferences();
        midlet.notifyDestroyed();
    }

    /**
     * Discards queued keys so that input meant for the old screen does not reach the new one,
     * which is installed on the next frame.
     */
    public void setNextScreen(BaseScreen screen) {
        this.keyCount = 0;
        this.nextScreen = screen;
    }

    /**
     * pauseTime is refreshed on every call, even when the game is already paused.
     */
    public synchronized void pauseGame() {
        this.pauseTime = System.currentTimeMillis();
        if (!this.paused) {
            this.paused = true;
            this.stopMusic();
            if (this.currentScreen != null) {
                this.currentScreen.onPause();
            }

        }
    }

    /**
     * During the intro there is no screen, so introStartTime is pushed forward by the paused time
     * and the intro resumes at the same stage. The buffer Graphics is fetched again, and the
     * buffer is recreated if it is missing.
     */
    public synchronized void resumeGame() {
        if (this.paused) {
            this.paused = false;
            if (this.currentScreen != null) {
                this.currentScreen.onResume();
            } else {
                this.introStartTime += System.currentTimeMillis() - this.pauseTime;
            }

            if (this.keyCodes != null) {
                this.keyCount = 0;
            }

            if (this.buffer == null) {
                this.buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            bufferGraphics = this.buffer.getGraphics();
            bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

    }

    /**
     * Soft-key codes -6 and -7 are queued as they are. Other positive codes are queued unchanged,
     * and negative codes are mapped through getGameAction.
     */
    public void keyPressed(int keyCode) {
        if (this.inputEnabled) {
            // soft keys are queued as raw key codes
            if (keyCode == -6 || keyCode == -7) {
                synchronized (this.keyCodes) {
                    if (this.keyCount < 64) {
                        this.keyCodes[this.keyCount] = keyCode;
                        this.keyActions[this.keyCount++] = 0;
                    }
                }

                return;
            }

            int gameAction = keyCode > 0 ? keyCode : this.getGameAction(keyCode);
            // Any press whose resulting value is Canvas.FIRE is ignored unless the raw code is -5.
            if (gameAction == Canvas.FIRE && keyCode != -5) {
                return;
            }

            synchronized (this.keyCodes) {
                if (this.keyCount < 64) {
                    this.keyCodes[this.keyCount] = gameAction;
                    this.keyActions[this.keyCount++] = 0;
                }
            }
        }

    }

    /**
     * Releases are not filtered for FIRE. Negative codes, including the soft keys, are mapped
     * through getGameAction.
     */
    public void keyReleased(int keyCode) {
        if (this.inputEnabled) {
            int gameAction = keyCode > 0 ? keyCode : this.getGameAction(keyCode);
            synchronized (this.keyCodes) {
                if (this.keyCount < 64) {
                    this.keyCodes[this.keyCount] = gameAction;
                    this.keyActions[this.keyCount++] = 1;
                }
            }
        }

    }

    public synchronized void hideNotify() {
        this.pauseGame();
    }

    public synchronized void showNotify() {
        this.resumeGame();
    }

    // approximate distance between two points, scaled by 256, without a square root
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        // The result is about 246*max + 102*min, which approximates 256 times the true distance.
        // For example, (0,0) to (3,4) gives 984 + 306 = 1290, against an exact 5*256 = 1280.
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }

        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1);
    }

    /**
     * Each palette in the data is a count byte followed by that many RGB triples. Palettes before
     * paletteIndex are skipped, and the chosen one is returned as packed 0xRRGGBB ints. For index
     * 1 with a first count of 4, reading starts 13 bytes in. Any failure returns null.
     */
    public static int[] loadColors(int paletteIndex) {
        try {
            if (spriteData == null) {
                spriteData = new byte[1780];
                InputStream resource = GameCanvas.midlet.getClass().getResourceAsStream("/0.bin");
                DataInputStream dis = new DataInputStream(resource);
                dis.readFully(spriteData);
                dis.close();
            }

            // Each call reads from a fresh stream over the cached bytes, so calls do not affect
            // each other's position.
            ByteArrayInputStream bytes = new ByteArrayInputStream(spriteData);
            DataInputStream dis = new DataInputStream(bytes);

            // skip the preceding palettes, each a count followed by RGB triples
            for (int index = 0; index < paletteIndex; ++index) {
                int skipCount = dis.readUnsignedByte();
                dis.skip(skipCount * 3);
            }

            int colorCount = dis.readUnsignedByte();
            int[] colors = new int[colorCount];

            for (int index = 0; index < colorCount; ++index) {
                colors[index] = dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 8 | dis.readUnsignedByte();
            }

            dis.close();
            return colors;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called from the loop thread. It blocks, polling every 10 ms, until paint on the UI thread
     * has shown the buffer and cleared the flag.
     */
    public static void repaintAndWait() {
        repaintPending = true;
        Canvas c = instance;
        c.repaint();
        c.serviceRepaints();
        try {
            while (repaintPending) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
