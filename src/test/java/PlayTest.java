/*
 * Drives the game from a wiped first run through the real menus into a level, then presses keys
 * and checks the state the play leaves in Game, Hero, MenuScreen and the static fields of
 * Robinsons and GameDisplay. The later tests build a Game directly and call readLevel,
 * board.update or complete. They still call Phone.toMainMenu or play first, because the Game
 * constructor takes GameDisplay.instance and the level images come from the running emulator.
 * Every test shares the static state of one emulator, so the @Before step ends any game still
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The play jobs (15-20) through the real start, then the rules the play rests on. */
public class PlayTest {

    /**
     * A game left running by the previous test would keep GameDisplay.instance alive. Phone.start
     * waits for a new instance, so the old one must stop and Robinsons.canvas must clear first.
     */
    @Before
    public void stopTheLastPhone() {
        if (Robinsons.canvas != null) {
            GameDisplay.instance.running = false;
            Phone.waitFor(() -> Robinsons.canvas == null, 5000);
        }
        // godMode is static and atTheBoss turns it on, so without this reset later tests could
        // never see the hero hurt.
        Game.godMode = false;
    }

    /** A first run from the main menu into level 0 of mode 0 or 1 (opened first), or the tutorial (5). */
    static Game play(int mode) {
        MenuScreen menu = Phone.toMainMenu();
        // The tips checkbox (index 2) and Robinsons.tipsOn are set together, true only for the
        // tutorial, mode 5.
        Robinsons.tipsOn = menu.checkBoxes[2] = mode == 5;
        // For the arcade (mode 1), level 0 is opened by hand and UP moves the main-menu selection
        // before SELECT.
        if (mode == 1) {
            Robinsons.lastOpenArcadeLevel = 0;
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.SELECT);
        if (mode != 5) {
            // Page 7 is used for mode 0 and page 8 for mode 1. Phone.page is called on every poll,
            // so this waits both for that page and for its selection to rest on entry 0.
            Phone.waitFor(() -> Phone.page(7 + mode).selectedIndex == 0, 5000);
            Phone.tap(Phone.SELECT);
        }
        // frame > 0 proves the level loop has run at least once. The 20 s limit leaves room for
        // reading the level.
        Phone.waitFor(() -> GameDisplay.instance.currentScreen instanceof Game && game().frame > 0, 20000);
        return game();
    }

    /** Level 0 of the story, flown up to the boss fight with the hero unhurt. */
    static Game atTheBoss() {
        Game game = play(0);
        // Turned on only after play returns, so the hero survives the climb to the boss; the
        // @Before step turns it off again.
        Game.godMode = true;
        Phone.press(Phone.UP);
        Phone.waitFor(() -> Chaser.fightStarted, 30000);
        Phone.release(Phone.UP);
        return game;
    }

    static Game game() {
        return (Game) GameDisplay.instance.currentScreen;
    }

    /**
     * Holds the key for about frames × 40 ms, plus the 2 frames that press and release each wait.
     */
    static void hold(int key, int frames) {
        Phone.press(key);
        Phone.frames(frames);
        Phone.release(key);
    }

    @Test
    public void theHeroFliesUpMovesAndFiresAsTheLevelComesIn() {
        // Each mode runs its own first run, because play calls Phone.toMainMenu, which wipes the
        // saved data.
        for (int mode = 0; mode < 2; mode++) {
            Game game = play(mode);
            int x = game.hero.position.getX(), cameraY = game.camera.getY();
            hold(Phone.LEFT, 8);
            assertTrue(game.hero.position.getX() < x);
            // Fire stays held through the climb, so the squadrons check below sees shots from the
            // held fire key.
            Phone.press(Phone.SELECT);
            hold(Phone.UP, 60);
            assertTrue(game.hero.controller.squadrons.size() > 0);
            Phone.release(Phone.SELECT);
            // Flying up lowers the camera's y: 60 frames of UP must move it more than 150 pixels.
            assertTrue(game.camera.getY() < cameraY - 150);
            for (int queue = 0; queue < 4; queue++) {
                // Each of the first four task queues must hold something once the level is in
                // play.
                assertTrue("queue " + queue, GameDisplay.taskQueues[queue].size() > 0);
            }
        }
    }

    @Test
    public void beatingTheBossKeepsTheScoreAndOpensTheNextLevels() {
        Game game = atTheBoss();
        assertEquals(0, game.hero.drift);
        // Zeroing the boss's energy, with fire held, should end the fight and set levelCleared.
        game.chaser.energy = 0;
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.hero.levelCleared, 10000);
        Phone.release(Phone.SELECT);
        // Page 7 reports the level done, with its start index on level 1, and score slot 0 holds
        // this run's score.
        MenuScreen menu = Phone.page(7);
        assertTrue(menu.showLevelDone);
        assertEquals(1, menu.startIndex);
        assertEquals(game.score(), Robinsons.scores[0]);
        // After a restart, the saved progress shows story level 1 open and the arcade still at 0.
        Phone.restart();
        assertEquals(1, Robinsons.lastOpenStoryLevel);
        assertEquals(0, Robinsons.lastOpenArcadeLevel);
    }

    @Test
    public void theBoardStopsTheBeamBeforeItReachesTheBoss() {
        Game game = atTheBoss();
        game.hero.controller.grabType = 5; // as the beam's crate gives it
        // The hero is placed at the boss's x with the beam weapon. Ten frames of fire must leave
        // the boss's energy unchanged.
        game.hero.position.setX(game.chaser.position.getX());
        int energy = game.chaser.energy;
        hold(Phone.SELECT, 10);
        assertEquals(energy, game.chaser.energy);
    }

    @Test
    public void theHeroFallsWhenHealthRunsOutAndTheMenuOpens() {
        Game game = play(0);
        game.hero.health = 0;
        Phone.waitFor(() -> game.hero.state == Hero.STATE_DEAD, 10000);
        assertEquals(0, Phone.page(0).currentPage.level);
    }

    @Test
    public void theSoftKeyAndThePhonePauseAndResume() {
        Game game = play(0);
        // SOFT_LEFT pauses the game: the music player is gone and the frame count stays frozen for
        // 10 frames until SELECT.
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(game.paused);
        assertEquals(null, GameCanvas.player);
        int frame = game.frame;
        Phone.frames(10);
        assertEquals(frame, game.frame);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> game.frame > frame, 2000);
        // After the phone's hide and show calls, the game comes back still paused until SELECT.
        GameDisplay.instance.hideNotify();
        GameDisplay.instance.showNotify();
        assertTrue(game.paused);
        Phone.tap(Phone.SELECT);
        assertFalse(game.paused);
        // SOFT_RIGHT from the game leads back to main-menu page 0.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.page(0);
    }

    @Test
    public void theTutorialShowsEachEventsTipOnce() {
        Game game = play(5);
        assertEquals(5, game.mode);
        // the tutorial's heart, mirrored
        game.hero.position.setX(36);
        game.hero.position.setY(-120);
        // Tip 34 stops the frame count; SELECT clears the tip to 0 and the frames run on.
        Phone.waitFor(() -> game.tip == 34, 2000);
        int frame = game.frame;
        Phone.frames(5);
        assertEquals(frame, game.frame);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> game.frame > frame, 2000);
        assertEquals(0, game.tip);
    }

    @Test
    public void theKeyCodesMuteAndFinishTheLevel() {
        Game game = play(0);
        // Typing # 1 0 * toggles muted, once each way; # 0 1 * finishes the board, shows level
        // done and opens story level 1.
        Phone.tap(Phone.POUND, '1', '0', Phone.STAR);
        assertTrue(Game.muted);
        Phone.tap(Phone.POUND, '1', '0', Phone.STAR);
        assertFalse(Game.muted);
        Phone.tap(Phone.POUND, '0', '1', Phone.STAR);
        assertTrue(game.board.finished);
        assertTrue(Phone.page(7).showLevelDone);
        assertEquals(1, Robinsons.lastOpenStoryLevel);
    }

    @Test
    public void creepsHurtOnceAndCratesGiveTheirWeapon() {
        Game game = play(0);
        // The game is paused so the creep and the beam crate can be queued at the hero's position
        // before any frame runs.
        Phone.tap(Phone.SOFT_LEFT);
        Enemy creep = new Enemy(Chaser.creepImage, Chaser.overlay, 0, 0, 1, new short[0], new short[0], true);
        creep.position.x = game.hero.position.x;
        creep.position.y = game.hero.position.y;
        Hazard beam = new Hazard(Game.buttonImages[5], game.hero.position.getX(), game.hero.position.getY(), 10, 6, new int[] {0});
        Hazard blast = new Hazard(Game.buttonImages[2], game.hero.position.getX(), game.hero.position.getY(), 0, 51, null);
        GameDisplay.taskQueues[0].addElement(creep);
        GameDisplay.taskQueues[1].addElement(beam);
        int health = game.hero.health;
        VibratingDevice.lastVibration = 0;
        // SELECT lets the frames run until the creep reaches state 7, then the game is paused
        // again so the results can be read. These are 10 health lost, a 300 vibration, a shake or
        // hurt flag, grab type 5 from the beam, and the beam taken off queue 1.
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> creep.state == 7, 1000);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(health - 10, game.hero.health);
        assertEquals(300, VibratingDevice.lastVibration);
        assertTrue(Game.shaking || game.hero.isHurt);
        assertEquals(5, game.hero.controller.grabType);
        assertFalse(GameDisplay.taskQueues[1].contains(beam));
        // The blast is queued while still paused. After resuming, grab type 2 must arrive and the
        // creep leave queue 0, while the blast stays on queue 1.
        GameDisplay.taskQueues[1].addElement(blast);
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> game.hero.controller.grabType == 2, 1000);
        Phone.waitFor(() -> !GameDisplay.taskQueues[0].contains(creep), 1000);
        assertTrue(GameDisplay.taskQueues[1].contains(blast));
    }

    @Test
    public void eachAreaIsReadWithItsBoardAndBoss() {
        Phone.toMainMenu();
        // The boss kinds expected for levels 0-3 in mode 1, then level 0 in mode 5 (the tutorial),
        // which again expects 11.
        int[] kinds = {11, 12, 13, 14, 11};
        for (int area = 0; area < 5; area++) {
            Game game = new Game(GameDisplay.instance, area % 4, area == 4 ? 5 : 1);
            game.readLevel();
            assertEquals(kinds[area], game.chaser.entityKind);
            assertNotNull(game.board);
            // A level read from its data reaches above y = -200.
            assertTrue(game.levelTop < -200);
            int walkers = 0, chains = 0, pickups = 0;
            // Each area must queue at least one Walker, one Minion and one Hazard, and the boss
            // path needs two or more nodes.
            for (int i = 0; i < game.pending.size(); i++) {
                Object entity = game.pending.elementAt(i);
                walkers += entity instanceof Walker ? 1 : 0;
                chains += entity instanceof Minion ? 1 : 0;
                pickups += entity instanceof Hazard ? 1 : 0;
            }
            assertTrue(walkers > 0 && chains > 0 && pickups > 0);
            assertTrue(game.chaser.pathNodes.size() > 1);
        }
        // the sample's height, then its first record: level 0 starts with a walker, the tutorial with the board at y 60
        GameCanvas.loadSampleAt(0, 0);
        assertEquals(200, GameCanvas.readSampleOrEnd());
        assertEquals(1, GameCanvas.readSampleOrEnd());
        GameCanvas.loadSampleAt(4, 0);
        assertEquals(250, GameCanvas.readSampleOrEnd());
        assertEquals(6, GameCanvas.readSampleOrEnd());
        assertEquals(60, GameCanvas.readSampleOrEnd());
    }

    @Test
    public void aSlotTurnedByAHazardTurnsBackAfterTenSeconds() {
        Phone.toMainMenu();
        Game game = new Game(GameDisplay.instance, 0, 1);
        game.readLevel();
        game.board.advanceVariant(); // level 0's slots turn from 0 1 5 to 3 4 2
        Board.Slot slot = Board.slots[0];
        long now = System.currentTimeMillis();
        // Time steps 201 ms at a time until the slot leaves state 5 after advanceVariant.
        while (slot.state == 5) {
            game.board.update(now += 201, true);
        }
        game.board.handleSlotHit(0, 0); // a type 0 hazard turns a 3 into a 1
        assertEquals(1, slot.type);
        // Traced from the hit at time t: at t+201 and t+9201 the slot is still type 1; at t+10202
        // it is back to 3.
        game.board.update(now += 201, true);
        game.board.update(now += 9000, true);
        assertEquals(1, slot.type);
        game.board.update(now += 1001, true);
        assertEquals(3, slot.type);
    }

    @Test
    public void completingKeepsTheBestScoreAndOpensLevels() {
        Game game = play(0);
        // The game is paused so its loop leaves the hero's score alone while complete is called
        // directly.
        Phone.tap(Phone.SOFT_LEFT);
        // A stored best of 100000 beats the run's 500 and is kept. Completing the story opens
        // story level 1 but not the arcade.
        Robinsons.scores[0] = 100000;
        game.hero.score = 500;
        game.hero.killCount = 0;
        game.complete();
        assertEquals(100000, Robinsons.scores[0]);
        assertEquals(1, Robinsons.lastOpenStoryLevel);
        assertEquals(0, Robinsons.lastOpenArcadeLevel);
        // The arcade game (level 2, mode 1) reuses the same hero, so 500 lands in arcadeScores[2]
        // and neither open level moves.
        Game arcade = new Game(GameDisplay.instance, 2, 1);
        arcade.hero = game.hero;
        arcade.complete();
        assertEquals(500, Robinsons.arcadeScores[2]);
        assertEquals(1, Robinsons.lastOpenStoryLevel);
        assertEquals(0, Robinsons.lastOpenArcadeLevel);
    }
}
