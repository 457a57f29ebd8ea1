/*
 * Tests the hero's weapons outside a Game. One Phone.start gives the display the images need. Each
 * test then builds a Hero on emptied task queues and runs frames by calling updateFrame,
 * updateController and paint in turn. Actions and grab types are set on the hero and its
 * controller (Assets). Creeps and hazards are dropped into GameDisplay.taskQueues, and the test
 * asserts on squadrons, grabbing, health and beam range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15's weapons (Assets), driven through the hero's keys and frames. */
public class WeaponsTest {
    /**
     * Offscreen graphics the size of the device screen, so paint can run in every frame.
     */
    static Graphics g;

    @BeforeClass
    public static void start() {
        Phone.start(true); // the phone's display, which the images need
        g = Image.createImage(176, 208).getGraphics();
    }

    /**
     * Replaces every task queue with an empty Vector, so entities left by earlier tests cannot
     * touch this hero.
     */
    static Hero hero() {
        for (int i = 0; i < GameDisplay.taskQueues.length; i++) {
            GameDisplay.taskQueues[i] = new Vector();
        }
        return new Hero(20, 10, 0, GameCanvas.screenWidth, new Motion());
    }

    /** A frame of play as Game runs it. */
    static void frame(Hero hero, long now) {
        hero.updateFrame(now, new int[1], null);
        hero.updateController();
        hero.paint(g);
    }

    /** A creep on its path, centred on x. */
    static Enemy creep(int x, int y) {
        Enemy creep = new Enemy(GameDisplay.loadImage((short) 55), null, 0, 0, 1, new short[0], new short[0], true);
        // Halving frameWidth centres the creep on x: with a width of 20 and x = 100, its left edge
        // is 90.
        creep.position.setX(x - (creep.frameWidth >> 1));
        creep.position.setY(y);
        creep.state = 1;
        GameDisplay.taskQueues[0].addElement(creep);
        return creep;
    }

    @Test
    public void eachGrabTypeFiresItsWeaponWhileFireIsHeld() {
        // Action 8 is the fire key for even indices and 53 for odd ones, so types 0, 3 and 5 fire
        // with 8, and types 1 and 2 with 53.
        int[] types = {0, 1, 3, 2, 5};
        for (int i = 0; i < types.length; i++) {
            Hero hero = hero();
            Assets weapons = hero.controller;
            weapons.grabType = types[i];
            hero.setAction(5); // right, not fire
            frame(hero, 0);
            assertFalse(weapons.hasTarget());
            int fire = i % 2 == 0 ? 8 : 53;
            hero.setAction(fire);
            frame(hero, 0);
            assertTrue(weapons.hasTarget());
            // Types 2 and 5 add no squadron. The others add one whose mode is the type, with 3
            // actors for type 0 and 2 otherwise.
            if (types[i] == 2 || types[i] == 5) {
                assertEquals(0, weapons.squadrons.size());
            } else {
                Squadron shots = (Squadron) weapons.squadrons.elementAt(0);
                assertEquals(types[i], shots.mode);
                assertEquals(types[i] == 0 ? 3 : 2, shots.actors.length);
            }
            hero.clearAction(fire);
            // After fire is released, 40 frames must be enough for the target to end.
            for (int f = 0; f < 40; f++) {
                frame(hero, 0);
            }
            assertFalse("type " + types[i], weapons.hasTarget());
        }
    }

    @Test
    public void grabPowerKillsTheCreepsItTouchesUntilItsTimeIsUp() {
        Hero hero = hero();
        int x = hero.position.getX(), y = hero.position.getY();
        // A kind-8 hazard on the hero starts grabbing in the first frame. A creep touching the
        // hero then goes to state 4 while health stays at 650.
        GameDisplay.taskQueues[1].addElement(new Hazard(GameDisplay.loadImage((short) 46), x, y, 0, 8, null));
        long now = System.currentTimeMillis();
        frame(hero, now);
        assertTrue(hero.controller.grabbing);
        Enemy creep = creep(x, y);
        frame(hero, now);
        assertEquals(4, creep.state);
        assertEquals(650, hero.health);
        long start = hero.controller.grabTime;
        // Grabbing lasts until just over 10 s after grabTime. At +10001 it is over, and a new
        // creep lowers health.
        frame(hero, start + 9000);
        assertTrue(hero.controller.grabbing);
        frame(hero, start + 10001);
        assertFalse(hero.controller.grabbing);
        creep(x, y);
        frame(hero, start + 10002);
        assertTrue(hero.health < 650);
    }

    @Test
    public void theBeamReachesStraightUpWhileHeld() {
        Hero hero = hero();
        Assets beam = hero.controller;
        beam.grabType = 5;
        int x = hero.position.getX(), y = hero.position.getY();
        hero.setAction(8);
        frame(hero, 0);
        // The beam's top is the hero's top edge minus 13 beam pieces. inRange is true at that top,
        // false one pixel above it and false below the hero's y.
        int top = y - (hero.frameHeight >> 1) - 13 * beam.beamPiece.frameHeight;
        assertTrue(beam.inRange(top, y));
        assertFalse(beam.inRange(top - 1, y));
        assertFalse(beam.inRange(y + 1, y));
        // Only the creep straight above the hero is hit by the beam; the one 40 pixels to the side
        // stays in state 1.
        Enemy above = creep(x, y - 100);
        Enemy aside = creep(x + 40, y - 100);
        frame(hero, 0);
        assertEquals(4, above.state);
        assertEquals(1, aside.state);
        hero.clearAction(8);
        frame(hero, 0);
        assertFalse(beam.inRange(y - 100, y));
    }
}
