/*
 * Builds a level from sample data and runs it. onShow loads images and calls readLevel, which
 * turns each sample record into a pending entity, the board or the boss's paths; it then places
 * the hero and the camera. Each update steps the hero, raises the camera, and moves pending
 * entities into GameDisplay.taskQueues once they near the view. It then steps every queue and the
 * board, and ends through leave on death or complete on clearance. paint draws the backdrop, the
 * queues in order, the hero and then the HUD, which is drawn unshaken.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The play screen: builds a level from its samples and runs it. The level's
// sections are stacked upwards from y 0; the view follows the hero up to the
// top section, where the boss waits above the board.
public class Game extends BaseScreen implements GameView {
    /**
     * Set by onShow and nulled by clearPanel.
     */
    public static Game instance;
    public static boolean muted;
    public static Image[] buttonImages = new Image[6];
    public static Image pickupImage;
    public static boolean[] achievements = new boolean[6];
    public static boolean godMode, shaking, effectPending, lowEnergy, dirty;
    public static int shakeTime, pickIndex;
    /**
     * While shaking, one pair of offsets is applied per frame, for twice the array length in
     * frames (8 with four entries).
     */
    public static int[] shakeX = new int[4], shakeY = new int[4];
    public static long eventTime;
    public Board board;
    public boolean skipRequested;
    public Sprite heroSheet;
    public Hero hero;

    public GameDisplay display;
    public int level, mode, area;
    public Motion camera = new Motion();
    public Chaser chaser;
    public Vector pending = new Vector();
    /**
     * One-element array that hero.updateFrame may write into; update copies its value into the
     * weapon type when weaponPicked is set.
     */
    public int[] pickedWeapon = new int[1];
    public boolean paused, wasMuted;
    public int tip;
    public boolean[] tipShown = new boolean[6];
    /**
     * levelTop is the pixel y of the top of the highest section and is zero or negative; camera.y
     * is compared with it shifted left by 8. frame counts unpaused updates, and musicFrame is the
     * frame on which the music restarts after an effect.
     */
    public int frame, endFrames, musicFrame, levelTop;
    public SpriteAnimator backdrop, sparkle;
    public Image walkerFront, walkerBack, minionImage;
    public Image[] flyerImages = new Image[4];

    public Game(GameDisplay display, int level, int mode) {
        this.display = display;
        this.level = level;
        this.mode = mode;
        // Mode 5 always reads area 4's sections, whatever level says; the level still picks the
        // backdrop and the board.
        area = mode == 5 ? 4 : level;
    }

    public void onShow() {
        instance = this;
        display.drawLoadingBox();
        // Fresh queues drop anything an earlier game left behind before this level's entities
        // arrive.
        for (int i = 0; i < GameDisplay.taskQueues.length; i++) {
            GameDisplay.taskQueues[i] = new Vector();
        }
        Chaser.fightStarted = false;
        lowEnergy = shaking = effectPending = false;
        if (mode == 5) {
            // Mode 5 starts with every achievement off, so its tips can show again.
            achievements = new boolean[6];
        }
        pickupImage = GameDisplay.loadImage((short) 47);
        // A negative id loads no hero sheet, and heroSheet stays null.
        if (GameDisplay.heroSpriteId >= 0) {
            heroSheet = new Sprite(Sprite.acquire(GameDisplay.heroSpriteId));
            heroSheet.visible = true;
            heroSheet.loadFrameImages(0);
        }
        backdrop = new SpriteAnimator(bannerFrames[level], frameCounts[level], 0);
        sparkle = new SpriteAnimator((short) 84, 4, 0);
        display.drawLoadingBox();
        readLevel();
        display.drawLoadingBox();
        hero = new Hero(GameCanvas.screenWidth >> 3, 0, 256, GameCanvas.screenWidth, camera);
        // Sections stack upwards from y 0, so a camera at minus one screen height shows the lowest
        // screen of the first section.
        camera.setY(-GameCanvas.screenHeight);
        // The snapshot lets update notice a change of muted and start or stop the music.
        wasMuted = muted;
        display.inputEnabled = true;
        if (!muted) {
            display.playMusic("/menu.mid", true);
        }
    }

    // The images of a strip whose rows are images of their own.
    public static Image[] rows(short id, int count) {
        Image sheet = GameDisplay.loadImage(id);
        Image[] images = new Image[count];
        // Integer division: a 70-pixel sheet split into 6 rows gives 11-pixel rows at 0, 11, ...,
        // 55, and the bottom 4 pixels are unused.
        int height = sheet.getHeight() / count;
        for (int i = 0; i < count; i++) {
            images[i] = Image.createImage(sheet, 0, i * height, sheet.getWidth(), height, 0);
        }
        return images;
    }

    // Reads the level's sections (LevelTables.laneOrders) bottom first; a
    // section's laneFlags entry 1 mirrors it, in mode 1 entries 0 and 1 swap.
    public void readLevel() {
        buttonImages = rows((short) 40, 6);
        walkerFront = GameDisplay.loadImage((short) 49);
        walkerBack = GameDisplay.loadImage((short) 53);
        minionImage = GameDisplay.loadImage((short) 48);
        for (int i = 0; i < flyerImages.length; i++) {
            flyerImages[i] = GameDisplay.loadImage((short) (80 + i));
        }
        Stack paths = new Stack();
        int base = 0;
        // Entry 0 is the section count; entries 1 up to it are sample ids, bottom section first.
        for (int s = 1; s <= laneOrders[area][0]; s++) {
            GameCanvas.loadSampleAt(area, laneOrders[area][s]);
            // Flags of 2 or more never mirror. Below 2, mode 1 inverts the flag, so flag 0 mirrors
            // only in mode 1 and flag 1 mirrors only outside it.
            boolean mirror = laneFlags[area][s] < 2 && (laneFlags[area][s] == 1) != (mode == 1);
            // Each section starts with its height; subtracting it moves base to the section's top,
            // and its records' y values are offsets from there. Sections 300 and 200 high give
            // bases -300 and -500, and levelTop -500.
            base -= GameCanvas.readSampleOrEnd();
            // A negative type ends the section's records.
            for (int type = GameCanvas.readSampleOrEnd(); type >= 0; type = GameCanvas.readSampleOrEnd()) {
                readRecord(type, base, mirror, paths);
            }
            GameCanvas.resetSamples();
        }
        levelTop = base;
        // chaser exists only after a type-7 record has been read, so every level needs one. paths
        // holds the other records' paths with the last one read on top.
        chaser.setPath(paths);
    }

    public int readX(boolean mirror) {
        int x = GameCanvas.readSampleOrEnd();
        // Reflects about the screen width: x 30 on a 176-wide screen becomes 146.
        return mirror ? GameCanvas.screenWidth - x : x;
    }

    public void readRecord(int type, int base, boolean mirror, Stack paths) {
        // Every type but 6 starts with a kind value. For types 2 and 3 that value is their point
        // count, which is kept in n.
        int kind = type == 6 ? 0 : GameCanvas.readSampleOrEnd();
        int n = kind;
        if (type == 1) {
            int start = GameCanvas.readSampleOrEnd();
            int delay = GameCanvas.readSampleOrEnd();
            n = GameCanvas.readSampleOrEnd();
            // Type 1 reads, after kind, a start, a delay and a point count, then x, y and a stop
            // value per point; the walker begins at its first point.
            short[] xs = new short[n], ys = new short[n];
            byte[] stops = new byte[n];
            for (int i = 0; i < n; i++) {
                xs[i] = (short) readX(mirror);
                ys[i] = (short) (base + GameCanvas.readSampleOrEnd());
                stops[i] = (byte) GameCanvas.readSampleOrEnd();
            }
            pending.addElement(new Walker(walkerFront, walkerBack, new FrameData(xs[0], ys[0], kind, xs, ys, stops), start, delay));
            return;
        }
        if (type == 4) {
            int weapon = GameCanvas.readSampleOrEnd();
            int x = readX(mirror);
            int y = base + GameCanvas.readSampleOrEnd();
            // The link count is the record's last value.
            pending.addElement(new Minion(minionImage, kind, weapon, x, y, GameCanvas.readSampleOrEnd()));
            return;
        }
        if (type == 6) {
            int y = base + GameCanvas.readSampleOrEnd();
            n = GameCanvas.readSampleOrEnd();
            int[][] variants = new int[3][n];
            for (int i = 0; i < 3 * n; i++) {
                // The 3 * n values fill the rows in order: with n = 2, v0..v5 become [v0, v1],
                // [v2, v3], [v4, v5].
                variants[i / n][i % n] = GameCanvas.readSampleOrEnd();
            }
            board = new Board(GameCanvas.screenWidth, y, level, variants);
            board.init(GameDisplay.loadImage((short) 32), GameDisplay.loadImage((short) 33),
                    new Image[] {buttonImages[0], buttonImages[1], buttonImages[5]}, rows((short) 34, 7),
                    rows((short) 35, 7), GameDisplay.loadImage((short) 38), rows((short) 37, 6));
            // The board waits in pending like any entity and reaches a queue when the view nears
            // it.
            pending.addElement(board);
            return;
        }
        int x = readX(mirror);
        int y = base + GameCanvas.readSampleOrEnd();
        if (type == 5) {
            // Kinds 3 and 8 have their own images, and any other kind takes a button image. With a
            // null sway, the Hazard stays where it is placed.
            Image image = kind == 3 ? buttonImages[4] : kind == 8 ? GameDisplay.loadImage((short) 46) : GameCanvas.getButtonImage(kind);
            pending.addElement(new Hazard(image, x, y, 0, kind, null));
        } else if (type == 7) {
            // the drone and the turret appear at six points in the hero's half of the view
            int[] spawnX = new int[6], spawnY = new int[6];
            for (int i = 0; i < 6; i++) {
                // x falls on sevenths of the width, and y steps by an eighth of the height over
                // three rows. On 176 by 208, x is 25, 50, 75, 100, 125, 150, and y is base + 104,
                // 130, 156, then 104, 130, 156 again.
                spawnX[i] = GameCanvas.screenWidth * (1 + i) / 7;
                spawnY[i] = base + (GameCanvas.screenHeight >> 1) + (i % 3) * (GameCanvas.screenHeight >> 3);
            }
            chaser = new Chaser(x, y, GameDisplay.loadImage((short) 21), GameDisplay.loadImage((short) 22),
                    GameDisplay.loadImage((short) (16 + kind)), kind == Chaser.SPRITE_EVADER ? GameDisplay.loadImage((short) 31) : null,
                    kind, spawnOrders, spawnX, spawnY, null);
            pending.addElement(chaser);
        } else {
            // a creep path (2) or a flyer (3): n points after the start
            short[] xs = new short[n], ys = new short[n];
            for (int i = 0; i < n; i++) {
                xs[i] = (short) readX(mirror);
                ys[i] = (short) (base + GameCanvas.readSampleOrEnd());
            }
            if (type == 3) {
                pending.addElement(new Level(flyerImages[0], flyerImages[1], flyerImages[2], flyerImages[3], x, y, xs, ys));
            } else {
                paths.push(new FrameData(x, y, n, xs, ys, null));
            }
        }
    }

    public void clearPanel() {
        // Undoes the shared state onShow set up: music, board resources, queues, the fight flag,
        // instance and samples.
        display.stopMusic();
        Board.release();
        for (int i = 0; i < GameDisplay.taskQueues.length; i++) {
            GameDisplay.taskQueues[i].removeAllElements();
        }
        Chaser.fightStarted = false;
        instance = null;
        GameCanvas.releaseSamples();
    }

    public void handleKey(int key) {
        // -6 counts as select here, but during play it pauses.
        boolean select = key == -6 || key == Canvas.FIRE || key == Canvas.KEY_NUM5;
        // An open tip swallows every key; only select closes it.
        if (tip > 0) {
            if (select) {
                tip = 0;
            }
        } else if (paused) {
            if (select) {
                paused = false;
                if (!muted) {
                    display.playMusic("/menu.mid", true);
                }
            } else if (key == -7) {
                leave();
            }
        } else if (key == -6) {
            paused = true;
            display.stopMusic();
        } else if (key == -7) {
            leave();
        } else {
            // Only unpaused play with no tip passes keys to the hero.
            hero.setAction(key);
        }
    }

    public void onKeyRelease(int key) {
        // Releases reach the hero even while paused or with a tip open.
        hero.clearAction(key);
    }

    public void leave() {
        display.setNextScreen(new MenuScreen(display, 0, false, 0, mode));
    }

    public int score() {
        return hero.score + hero.killCount * 100;
    }

    public void update(long time) {
        // Checked before the pause test, so muting takes effect on a paused screen too.
        if (muted != wasMuted) {
            wasMuted = muted;
            if (muted) {
                display.stopMusic();
            } else {
                display.playMusic("/menu.mid", true);
            }
        }
        if (paused || tip > 0) {
            return;
        }
        frame++;
        // This skips the normal win path: the board is finished and complete runs at once.
        if (skipRequested) {
            board.finish();
            complete();
            return;
        }
        // Health before the hero steps; a drop makes the phone vibrate.
        int health = hero.health;
        hero.updateFrame(time, pickedWeapon, null);
        hero.updateController();
        if (hero.weaponPicked) {
            hero.weaponPicked = false;
            hero.controller.grabType = pickedWeapon[0];
        }
        if (hero.health < health) {
            GameCanvas.vibrate(300);
        }
        // the view follows the hero up to the top, where the boss fight starts
        int top = hero.position.y - (GameCanvas.screenHeight << 7);
        if (top < camera.y) {
            camera.y = Math.max(top, levelTop << 8);
        }
        // Equality holds because the clamp above stores exactly levelTop << 8, and the flag makes
        // this run once. The hero stops drifting and cannot rise above half a screen below the
        // top.
        if (!Chaser.fightStarted && camera.y == levelTop << 8) {
            Chaser.fightStarted = true;
            hero.drift = 0;
            hero.ceilingY = levelTop + (GameCanvas.screenHeight >> 1);
        }
        for (int i = 0; i < pending.size(); i++) {
            SpriteAnimator entity = (SpriteAnimator) pending.elementAt(i);
            // An entity is activated once it is less than half a screen above the view's top edge.
            // Kind 41 goes to queue 3, kinds 42 to 47 to queue 2, a Hazard to queue 1, and
            // everything else, including the board and chaser, to queue 0. Queue order is both
            // step order and paint order, so later queues draw over earlier ones.
            if (entity.position.getY() > camera.getY() - (GameCanvas.screenHeight >> 1)) {
                pending.removeElementAt(i--);
                int flag = entity.entityKind;
                GameDisplay.taskQueues[flag == 41 ? 3 : flag >= 42 && flag <= 47 ? 2 : entity instanceof Hazard ? 1 : 0].addElement(entity);
            }
        }
        // The flag passed is true before the fight starts and again once the level is cleared.
        board.update(time, !Chaser.fightStarted || hero.levelCleared);
        for (int q = 0; q < GameDisplay.taskQueues.length; q++) {
            for (int i = 0; i < GameDisplay.taskQueues[q].size(); i++) {
                // Removing at i and stepping back keeps the next entity from being skipped.
                if (!step((SpriteAnimator) GameDisplay.taskQueues[q].elementAt(i), time)) {
                    GameDisplay.taskQueues[q].removeElementAt(i--);
                }
            }
        }
        if (shaking && ++shakeTime >= shakeX.length * 2) {
            shaking = false;
        }
        if (effectPending) {
            effectPending = false;
            if (!muted && Robinsons.musicOn) {
                display.playEffect();
                // The music restarts 25 frames later through the check below.
                musicFrame = frame + 25;
            }
        }
        if (frame == musicFrame && !muted) {
            display.playMusic("/menu.mid", true);
        }
        // Achievement i, from 1 up, opens text 30 + i as a tip once; index 0 never shows a tip.
        for (int i = 1; mode == 5 && i < achievements.length; i++) {
            if (achievements[i] && !tipShown[i]) {
                tipShown[i] = true;
                tip = 30 + i;
            }
        }
        // Returns to the menu 25 frames after the hero dies.
        if (hero.state == Hero.STATE_DEAD && ++endFrames > 25) {
            leave();
        } else if (hero.levelCleared) {
            if (!board.finished) {
                board.finish();
            }
            // complete waits until the hero is a full frame height above the view's top.
            if (hero.position.getY() < camera.getY() - hero.frameHeight) {
                complete();
            }
        }
    }

    // Steps an entity; false when it is gone or left far below the view.
    public boolean step(SpriteAnimator entity, long time) {
        int flag = entity.entityKind;
        // The board and chaser live for the whole level and are never culled. The board was
        // already updated, so only the chaser ticks here.
        if (flag == 9 || flag >= 11 && flag <= 14) {
            if (flag != 9) {
                ((Chaser) entity).tick(time, hero.position);
            }
            return true;
        }
        // Anything else is dropped once it is more than two screens below the view's top, which is
        // 416 pixels on a 208-high screen.
        if (entity.position.getY() - camera.getY() > GameCanvas.screenHeight << 1) {
            return false;
        }
        if (flag == 1) {
            return ((Enemy) entity).update();
        } else if (flag == 41) {
            Level flyer = (Level) entity;
            flyer.update(time, hero.position.getX(), hero.position.getY(), camera);
            // A flyer is dropped in state 4, or in state 2 once its horizontal move has run out.
            return flyer.state != 4 && (flyer.state != 2 || flyer.position.stepsX > 0);
        } else if (flag >= 42 && flag <= 47) {
            return ((Minion) entity).update();
        } else if (entity instanceof Hazard) {
            ((Hazard) entity).update();
        } else {
            entity.updatePosition();
        }
        return true;
    }

    // The level is won: keep the best score, open the next levels, save.
    public void complete() {
        // Mode 5 saves nothing. Mode 0 keeps the best story score and, outside demo mode, opens
        // the next story level and this level in arcade. Other modes keep the best arcade score.
        if (mode != 5) {
            if (mode == 0) {
                Robinsons.scores[level] = Math.max(Robinsons.scores[level], score());
                if (!GameCanvas.demoMode) {
                    Robinsons.lastOpenStoryLevel = Math.max(Robinsons.lastOpenStoryLevel, level + 1);
                    Robinsons.lastOpenArcadeLevel = Math.max(Robinsons.lastOpenArcadeLevel, level);
                }
            } else {
                Robinsons.arcadeScores[level] = Math.max(Robinsons.arcadeScores[level], score());
            }
            Robinsons.saveProgress();
        }
        // Demo builds go to menu page 15, and mode 5 goes to page 7 in mode 0. Other modes go to
        // page 7 + mode, offering the next level.
        if (GameCanvas.demoMode) {
            display.setNextScreen(new MenuScreen(display, 15, false, 0, mode));
        } else if (mode == 5) {
            display.setNextScreen(new MenuScreen(display, 7, false, 0, 0));
        } else {
            display.setNextScreen(new MenuScreen(display, 7 + mode, true, level + 1, mode));
        }
    }

    public void paint(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int cx = camera.getX(), cy = camera.getY();
        g.setClip(0, 0, w, h);
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        // Only the world shakes: the translation is undone before the HUD.
        if (shaking) {
            g.translate(shakeX[shakeTime % shakeX.length], shakeY[shakeTime % shakeY.length]);
        }
        // the backdrop: a frame of the level's strip (LevelTables.bannerFrames) a row
        int rowHeight = backdrop.frameHeight;
        // Java division truncates toward zero, so starting one row earlier covers the top edge.
        // With 64-pixel rows and cy -500, -500 / 64 is -7, so drawing starts at row -8 at y -12.
        // Rows are drawn until row * 64 + 500 reaches h.
        for (int row = cy / rowHeight - 1; row * rowHeight - cy < h; row++) {
            // With offset 2 and 3 frames, row -8 shows frame (2 + 8) % 3 = 1; rows 1 and -1 share
            // a frame.
            backdrop.draw(g, 0, row * rowHeight - cy, (bannerOffsets[level] + Math.abs(row)) % backdrop.frameCount, Graphics.TOP | Graphics.LEFT);
        }
        for (int q = 0; q < GameDisplay.taskQueues.length; q++) {
            for (int i = 0; i < GameDisplay.taskQueues[q].size(); i++) {
                paintEntity(g, (SpriteAnimator) GameDisplay.taskQueues[q].elementAt(i), cx, cy);
            }
        }
        hero.paint(g);
        // Sparkles show for 400 ms after eventTime, using an offset table picked by which half of
        // the screen the hero is on.
        if (System.currentTimeMillis() - eventTime < 400) {
            int[][] offsets = hero.position.getX() < (w >> 1) ? bonusOffsetsB : bonusOffsetsA;
            for (int i = 0; i < offsets[0].length; i++) {
                sparkle.draw(g, hero.position.getX() + offsets[0][i] - cx, hero.position.getY() + offsets[1][i] - cy, pickIndex, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        paintHud(g, w, h);
    }

    public void paintEntity(Graphics g, SpriteAnimator entity, int cx, int cy) {
        int flag = entity.entityKind;
        if (flag == 1) {
            ((Enemy) entity).paintAt(g, cx, cy);
        } else if (flag == 9) {
            board.paint(g, cx, cy);
        } else if (flag >= 11 && flag <= 14) {
            if (flag == Chaser.SPRITE_EVADER || flag == Chaser.SPRITE_BOSS) {
                ((Chaser) entity).drawBody(g, cx, cy);
            }
            ((Chaser) entity).drawScene(g, cx, cy);
        } else if (flag == 41) {
            ((Level) entity).cameraX = cx;
            ((Level) entity).cameraY = cy;
            entity.paint(g);
        } else if (flag >= 42 && flag <= 47) {
            ((Minion) entity).paintAt(g, cx, cy);
        } else if (entity instanceof Hazard) {
            ((Hazard) entity).paintAt(g, cx, cy);
        } else {
            ((Walker) entity).paintAt(g, cx, cy);
        }
    }

    // Health out of 650, the score, the boss's energy, the event text and the soft keys.
    public void paintHud(Graphics g, int w, int h) {
        g.setColor(0x400000);
        g.fillRect(4, 4, 52, 5);
        g.setColor(0xff3030);
        // The bar is 52 pixels for 650 health: 325 health fills 26 pixels, and negative health
        // shows it empty.
        g.fillRect(4, 4, 52 * Math.max(0, hero.health) / 650, 5);
        BitmapFont.drawStringWith(0, g, Integer.toString(score()), w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        // With lowEnergy set, the bar is hidden for two frames out of every four.
        if (Chaser.fightStarted && chaser.active && !(lowEnergy && frame % 4 < 2)) {
            g.setColor(0xffd020);
            // 200 energy fills half the screen width.
            g.fillRect(w / 4, 12, (w >> 1) * Math.max(0, chaser.energy) / 200, 3);
        }
        if (hero.lastEventCode >= 0 && System.currentTimeMillis() - hero.lastEventTime < 2000) {
            BitmapFont.drawStringWith(0, g, GameCanvas.texts[hero.lastEventCode], w >> 1, h / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (hero.state == Hero.STATE_DEAD) {
            BitmapFont.drawStringWith(0, g, GameCanvas.texts[73], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
            display.drawBottomLine(g, (w - display.lineLength) >> 1, (h >> 1) + 8);
        }
        if (MenuScreen.footerSprite != null && !paused && tip == 0) {
            MenuScreen.footerSprite.draw(g, 1, h - 1, softKeyCells[0][0] - 365, Graphics.BOTTOM | Graphics.LEFT);
            MenuScreen.footerSprite.draw(g, w - 1, h - 1, softKeyCells[1][0] - 365, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (paused || tip > 0) {
            display.drawMenuBox(g, 200, GameCanvas.topIcons, GameCanvas.bottomIcons, boxLeftTiles, boxRightTiles, 200, 0);
            // Paused shows text 11; otherwise the tip's text is shown, wrapped to lineLength, with
            // BitmapFont.lastLength giving the wrapped length.
            String text = GameCanvas.texts[paused ? 11 : tip];
            if (tip > 0) {
                text = new String(BitmapFont.wrapText(0, text, display.lineLength), 0, BitmapFont.lastLength);
            }
            BitmapFont.drawStringWith(0, g, text, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (MenuScreen.footerSprite != null) {
                g.drawImage(MenuScreen.footerImage, -4, h - MenuScreen.footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                MenuScreen.footerSprite.draw(g, 1, h - 1, softKeyCells[0][0] - 365, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    public void onPause() {
        // Unlike the -6 key, this does not stop the music; select in handleKey resumes play.
        paused = true;
    }

    public void onResume() {
    }
}
