/*
 * Runs one of four kinds of moving sprite, chosen by kind when it is built: a three-part evader
 * that patrols across board slots and animates its parts, a drone that teleports between spawn
 * points, a turret that patrols and pops up at random spawn points, and a boss that launches three
 * minions downward. tick advances timers. It calls patrol on every fourth tick for evaders and
 * turrets, applies motion with updatePosition, and then updates each kind's animation. drawScene
 * renders the result relative to a camera offset. spawnEnemies adds Enemy objects only after
 * setPath has supplied path nodes. The static images, needsRespawn and frozen are shared by every
 * instance.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chaser extends SpriteAnimator implements GameView
{
    /**
     * Static: every constructor overwrites creepImage and overlay, so all instances hand the
     * images of the most recently built chaser to the Enemy objects they spawn.
     */
    public static Image creepImage;
    public static Image overlay;

    /**
     * stepDeltas holds the horizontal distance of each patrol step, indexed by pathIndex. Its
     * length sets how many moves a leg takes, and entry 0 is never applied because pathIndex is
     * incremented before use.
     */
    public int[] stepDeltas, altDeltas;

    /**
     * state is IDLE or STATE_LANDING, and direction is MOVE_LEFT, MOVE_UP or MOVE_RIGHT, with
     * MOVE_UP meaning parked between legs. index2 is the current board slot, kept in 0..2, and
     * step2 is +1 or -1 for the leg direction. frameIndex and frameTime drive the landing,
     * teleport and pop-up sequences. energy starts at 200, and a drone or boss starts a new spawn
     * cycle only while it is positive.
     */
    public int state, direction, energy, prevEnergy, score, pathIndex, index2,
        step2, frameIndex, blink, animFrame;

    /**
     * Counts ticks so that patrol runs on every fourth tick for evaders and turrets.
     */
    public int tickCount;
    public int kind;
    /**
     * nextMoveTime is a deadline in the same units as the frame number passed to patrol, which
     * sets it 4000 ahead to park the chaser.
     */
    public long lastTurnTime, frameTime, nextMoveTime;

    public boolean active;

    /**
     * True when the next patrol call should plan a new leg, choosing its slot and direction.
     */
    public boolean moving = true;
    public int phase = 0;

    /**
     * Draws the landing beam. Once the sequence is past its first step (frameIndex above 0), a
     * column of 13 beam images is stacked downward one image height apart using animFrame. The top
     * image is drawn last with the blink frame. With a 10-pixel beam the copies start 0, 10, ...
     * 120 pixels below the position plus offsetY.
     */
    public void drawBody(Graphics g, int x, int y)
    {
        if (frameIndex>0)
        {
            for (int i=0;i<13;i++)
            {
                landingBeam.draw(g, position.getX()-x,
                    (position.getY()+((i*landingBeam.image.getHeight()))-y)+(offsetY),
                    animFrame, 3);
            }
        }
        landingBeam.draw(g, position.getX()-x, (position.getY()+offsetY)-y,
            blink, 3);
    }

    /**
     * Beam drawn by drawBody. offsetY shifts it by a ninth of the frame height, down for evaders
     * and up for bosses. setIndex selects the current LevelTables.pathSpeeds entry and wraps to 0.
     */
    public SpriteAnimator landingBeam;
    public int offsetY, setIndex;

    public void drawScene(Graphics g, int x, int y)
    {
        if (kind==SPRITE_EVADER)
        {
            // Each of the three evader parts draws its body region and then its head region, last
            // part first so part 0 ends on top. The whole sheet is drawn each time, so the clip
            // rectangle (the region's size at the part's screen position) is what limits output to
            // one frame. The sheet is shifted by the region origin so that origin lands on the
            // part position.
            for (int i=bodyX.length-1;i>=0;i--)
            {
                g.setClip(bodyX[i]-x, bodyY[i]-y, LevelTables.targetRegions[i][rightFrames[i]][2],
                    LevelTables.targetRegions[i][rightFrames[i]][3]);
                g.drawImage(sheet,bodyX[i]-x-LevelTables.targetRegions[i][rightFrames[i]][0],
                    bodyY[i]-y-LevelTables.targetRegions[i][rightFrames[i]][1],
                    Graphics.TOP|Graphics.LEFT);
                g.setClip(partX[i]-x, partY[i]-y, LevelTables.sourceRegions[i][leftFrames[i]][2],
                    LevelTables.sourceRegions[i][leftFrames[i]][3]);
                g.drawImage(sheet,partX[i]-x-LevelTables.sourceRegions[i][leftFrames[i]][0],
                    partY[i]-y-LevelTables.sourceRegions[i][leftFrames[i]][1],
                    Graphics.TOP|Graphics.LEFT);
            }
            // Restores a full-screen clip so later drawing is not cut to the last part's
            // rectangle.
            g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        }
        else
        if (kind==SPRITE_TURRET)
        {
            // The turret is visible only while its pop-up sequence runs.
            if (state !=IDLE)
            {
                turret.drawCurrent(g, turret.position.getX()-x,
                        turret.position.getY()-y,
                        Graphics.LEFT | Graphics.VCENTER);
            }
        }
        else
        if (kind==SPRITE_BOSS)
        {
            // Drawing also detects minions that have dropped below the bottom of the screen and
            // raises the shared needsRespawn flag, which tick uses to relaunch them. While frozen,
            // minions are neither drawn nor checked. The boss itself is drawn by the common call
            // at the end.
            if (!frozen)
            for (int i=0;i<3;i++)
            {
                if ((minions[i].position.getY()-y)>GameCanvas.screenHeight)
                    needsRespawn=true;
                minions[i].drawCurrent(g, minions[i].position.getX()-x,
                    minions[i].position.getY()-y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        if (kind==SPRITE_DRONE)
        {
            // the drone is hidden on frames 1 and 3 of its teleport animation
            if (state==STATE_LANDING && frameIndex != 1 && frameIndex != 3)
                drawCurrent(g, position.getX()-x, position.getY()-y, 3);
            // Skips the common draw below, so an idle drone is not drawn at all.
            return;
        }
        drawCurrent(g, position.getX()-x, position.getY()-y, 3);
    }

    /**
     * Sets the inherited frame index to the given value but leaves the direction field unchanged.
     * For evaders it also rewinds all six part frame counters to 0, so a new leg starts from frame
     * 0.
     */
    public void setDirection(int direction)
    {
        this.index=direction;

        if (kind == SPRITE_EVADER)
        {
            rightFrames[0]=0;
            rightFrames[1]=0;
            rightFrames[2]=0;

            leftFrames[0]=0;
            leftFrames[1]=0;
            leftFrames[2]=0;
        }
    }

    /**
     * Each FrameData node gives an Enemy its start (originX, originY) and its path (pathX, pathY).
     * The field stays null until setPath runs, and spawnEnemies does nothing while it is null.
     */
    public Stack pathNodes;

    /**
     * Up to three distinct originX values from the path, in the order they were first seen.
     */
    public int[] laneIds;

    /**
     * Drones pick from the first four spawn points and turrets from the first six. maxEnemies caps
     * the queued count at which spawning stops.
     */
    public int[] spawnX, spawnY;
    public int maxEnemies;

    /**
     * deltas must hold at least two rows, which become stepDeltas and altDeltas. Building any
     * chaser resets the static needsRespawn and frozen flags, which affects every existing boss.
     */
    public Chaser(int screenX, int screenY, Image creep, Image fg, Image decoration,
                   Image spriteSheet, int kind, int[][] deltas, int[] spawnX, int[] spawnY,
                   Sprite parent)
    {
        position=new Motion();
        needsRespawn=true;
        frozen=false;
        this.spawnX=spawnX;
        this.spawnY=spawnY;

        this.entityKind = this.kind = kind;
        super.image = decoration;

        // frameCount is 4 here only to size one animation unit from the decoration image. It is
        // replaced by 3 before the shared code below recomputes frameWidth.
        if (this.kind == Chaser.SPRITE_EVADER)
        {
            frameCount = 4;
            maxEnemies = 5;
            setSprite(parent, 3);
            int unitWidth;
            int unitHeight;
            if (super.image != null)
            {
                unitWidth = super.image.getWidth() / this.frameCount;
                unitHeight = super.image.getHeight();
            }
            else
            {
                unitWidth = frameWidth;
                unitHeight = frameHeight;
            }
            sheet = spriteSheet;

            // Each part's gap and anchor are percentages of the unit size: horizontal gaps of 22,
            // 26 and 20 percent of the width, and vertical anchors of 109, 49 and 3 percent of the
            // height. Integer division truncates, so a 40x50 unit gives gaps 8, 10, 8 and anchors
            // 54, 24, 1.
            int offsetPercentLeft = (22 * unitWidth) / 100;
            int offsetPercentRight = (26 * unitWidth) / 100;
            int offsetPercentTop = (20 * unitWidth) / 100;

            int anchorTop = (109 * unitHeight) / 100;
            int anchorLeft = (49 * unitHeight) / 100;
            int anchorRight = (3 * unitHeight) / 100;

            // Offsets are indexed [part][frame][x or y]. The loops fill parts 0 to 2, so the
            // region tables need at least three parts, and every part uses part 0's frame count.
            bodyOffsets = new int[LevelTables.targetRegions.length][LevelTables.targetRegions[0].length][2];
            headOffsets = new int[LevelTables.sourceRegions.length][LevelTables.sourceRegions[0].length][2];

            // Body frames sit to the left of the position. x is minus the gap, minus the region
            // width, minus hitRegions[part][frame][0] percent of that width. y is the anchor minus
            // the region height minus the matching percentage of the height. With gap 8, width 10
            // and hit 50, x is -8-10-5 = -23.
            for (int i = 0; i < bodyOffsets[0].length; i++)
            {
                bodyOffsets[0][i][0] = (-offsetPercentLeft - LevelTables.targetRegions[0][i][2])
                        - ((LevelTables.hitRegions[0][i][0]
                        * LevelTables.targetRegions[0][i][2]) / 100);

                bodyOffsets[0][i][1] = (anchorTop - LevelTables.targetRegions[0][i][3])
                        - ((LevelTables.hitRegions[0][i][1]
                        * LevelTables.targetRegions[0][i][3]) / 100);
            }

            for (int i = 0; i < bodyOffsets[0].length; i++)
            {
                bodyOffsets[1][i][0] = (-offsetPercentRight - LevelTables.targetRegions[1][i][2])
                        - ((LevelTables.hitRegions[1][i][0]
                        * LevelTables.targetRegions[1][i][2]) / 100);

                bodyOffsets[1][i][1] = (anchorLeft - LevelTables.targetRegions[1][i][3])
                        - ((LevelTables.hitRegions[1][i][1]
                        * LevelTables.targetRegions[1][i][3]) / 100);
            }

            for (int i = 0; i < bodyOffsets[0].length; i++)
            {
                bodyOffsets[2][i][0] = (-offsetPercentTop - LevelTables.targetRegions[2][i][2])
                        - ((LevelTables.hitRegions[2][i][0]
                        * LevelTables.targetRegions[2][i][2]) / 100);

                bodyOffsets[2][i][1] = (anchorRight - LevelTables.targetRegions[2][i][3])
                        - ((LevelTables.hitRegions[2][i][1]
                        * LevelTables.targetRegions[2][i][3]) / 100);
            }

            // Head frames sit to the right. x is the gap plus the hit percentage of the source
            // region width, so gap 8, width 12 and hit 50 give +14. y is computed as for the body,
            // using the source region height.
            for (int i = 0; i < headOffsets[0].length; i++)
            {
                headOffsets[0][i][0] = offsetPercentLeft +
                        ((LevelTables.hitRegions[0][i][0] * LevelTables.sourceRegions[0][i][2]) / 100);

                headOffsets[0][i][1] = (anchorTop - LevelTables.sourceRegions[0][i][3])
                        - ((LevelTables.hitRegions[0][i][1] * LevelTables.sourceRegions[0][i][3])
                        / 100);
            }

            for (int i = 0; i < headOffsets[0].length; i++)
            {
                headOffsets[1][i][0] = offsetPercentRight +
                        ((LevelTables.hitRegions[1][i][0] * LevelTables.sourceRegions[1][i][2]) / 100);

                headOffsets[1][i][1] = (anchorLeft - LevelTables.sourceRegions[1][i][3])
                        - ((LevelTables.hitRegions[1][i][1] * LevelTables.sourceRegions[1][i][3])
                        / 100);
            }

            for (int i = 0; i < headOffsets[0].length; i++)
            {
                headOffsets[2][i][0] = offsetPercentTop +
                        ((LevelTables.hitRegions[2][i][0] * LevelTables.sourceRegions[2][i][2]) / 100);

                headOffsets[2][i][1] = (anchorRight - LevelTables.sourceRegions[2][i][3])
                        - ((LevelTables.hitRegions[2][i][1] * LevelTables.sourceRegions[2][i][3])
                        / 100);
            }

            // Screen positions and frame counters for each part, recomputed in tick from the
            // offsets above.
            bodyX = new int[3];
            bodyY = new int[3];
            partX = new int[3];
            partY = new int[3];
            leftFrames = new int[3];
            rightFrames = new int[3];

            landingBeam = new SpriteAnimator((short)52, 5,0);
            offsetY=unitHeight/9;
            setIndex=0;

            frameCount=3;
        }
        else
        if (this.kind == Chaser.SPRITE_DRONE)
        {
            maxEnemies = 6;
            frameCount = 5;
        }
        else
        if (this.kind == Chaser.SPRITE_TURRET)
        {
            maxEnemies = 3;
            // When turretSpriteId is negative, images 50 and 51 are loaded as the two facings
            // chosen in tick. Otherwise the static turretSprite, shared by all turrets, is built
            // from that id.
            if (GameDisplay.turretSpriteId < 0)
            {
                imageOn=GameDisplay.loadImage((short)50);
                imageOff=GameDisplay.loadImage((short)51);
            }
            else
            {
                turretSprite = new Sprite(Sprite.acquire(GameDisplay.turretSpriteId));
                turretSprite.loadFrameImages(0);
                turretSprite.visible=true;
            }
            turret=new SpriteAnimator(imageOn, 3,2);
            turret.setSprite(turretSprite, 1);
            frameCount=3;
        }
        else
        if (this.kind==SPRITE_BOSS)
        {
            // The three minions use a tinted copy of image 15 and start at the centre of the boss
            // frame.
            maxEnemies=8;
            bossImage=GameCanvas.makeTintedImage((short)15, GameDisplay.loadColors(32));
            landingBeam = new SpriteAnimator((short)52, 5,0);
            setSprite(parent, 3);
            offsetY=-(this.frameHeight)/9;
            setIndex = 0;
            minions=new SpriteAnimator[3];
            for (int i=0;i<3;i++)
            {
                minions[i]=new SpriteAnimator(bossImage,3,1);
                minions[i].position.setX(screenX+(frameWidth>>1));
                minions[i].position.setY(screenY+(frameHeight>>1));
            }
            frameCount=1;
        }

        // Common setup: every kind starts idle and parked (direction MOVE_UP), with its frame
        // range covering frameCount frames.
        this.state = IDLE;
        this.direction = 1;
        this.index = 1;

        this.setRange((0), (this.frameCount - 1));
        if (super.image != null)
        {
            // With a decoration image, frame width comes from splitting it into frameCount frames,
            // and the radius below is half of that width.
            this.frameWidth = super.image.getWidth()/this.frameCount;
            this.frameHeight = super.image.getHeight();
        }
        setSprite(parent, 3);

        this.mode = 0;
        this.radius = this.frameWidth >> 1;

        this.stepDeltas = deltas[0];
        this.altDeltas = deltas[1];
        this.creepImage = creep;
        this.overlay = fg;

        this.score = 0;
        this.index2 = 0;
        this.pathIndex = 0;
        this.lastTurnTime = 0L;
        this.frameTime = 0L;
        this.frameIndex = 0;
        this.step2 = 1;
        this.position.setX(screenX);
        this.position.setY(screenY);
        this.active = true;
        // prevEnergy is recopied from energy on every tick.
        energy=200;
        prevEnergy=energy;
    }

    public int[] bodyX, bodyY,
          partX, partY;

    public int[] leftFrames, rightFrames;

    public static boolean fightStarted;

    public int[][][] bodyOffsets, headOffsets;

    public Image sheet;

    /**
     * Set when a turret pops up to the right of the hero using imageOn, and cleared when it uses
     * imageOff.
     */
    public boolean facingRight;
    public SpriteAnimator turret;
    public Image imageOn, imageOff;

    public Image bossImage;
    public static Sprite turretSprite;

    public SpriteAnimator[] minions;

    /**
     * Static, so shared by every chaser: needsRespawn asks tick to relaunch boss minions, and
     * frozen stops minion drawing and updates until 8000 units after lastRespawnTime.
     */
    public static boolean needsRespawn=true,
                   frozen=false;

    /**
     * Frame number of the last minion launch; launches are at least 8000 units apart.
     */
    public long lastRespawnTime;

    /**
     * Stores the node stack and collects lane ids. Each node's originX is compared with the labels
     * found so far, and an unseen value fills the next free slot, marked by -1. Only three slots
     * exist, so further values are dropped, and unfilled laneIds stay 0. For originX values 10,
     * 30, 10, 50, 70, laneIds becomes {10, 30, 50}.
     */
    public void setPath(Stack nodes)
    {

        int[] pathLabels = new int[3];

        for (int i = 0; i < pathLabels.length; i++)
        {
            pathLabels[i] = -1;
        }
        // Reallocated on each call, so ids from an earlier path are discarded.
        this.laneIds = new int[3];

        this.pathNodes = nodes;

        for (int i = 0; i < nodes.size(); i++)
        {
            FrameData link = (FrameData) nodes.elementAt(i);

            for (int k = 0; k < pathLabels.length; k++)
            {
                if (link.originX == pathLabels[k]) break;

                if (pathLabels[k] == -1)
                {
                    pathLabels[k] = link.originX;
                    laneIds[k] = link.originX;
                    break;
                }
            }
        }
    }

    /**
     * Adds one Enemy per path node to GameDisplay.taskQueues[0]. The count starts at queue 0's
     * size less one plus queue 3's size. Nothing is added when the count already exceeds
     * maxEnemies, and adding stops once the count reaches it. With maxEnemies 5 and a count of 3,
     * two enemies are added; with a count of exactly 5, one is still added.
     */
    public void spawnEnemies(int offsetX)
    {
        Enemy newEnemy;
        int xOffset = 0;

        int validEnemies = GameDisplay.taskQueues[0].size()-1+
        GameDisplay.taskQueues[3].size();

        if (null != pathNodes)
        {
            if (validEnemies<=maxEnemies)
            {

                for (int i = 0; i < this.pathNodes.size(); i++)
                {
                    int diffStep = ((Math.abs(laneIds[0] - laneIds[1])) >> 1);
                    FrameData node = (FrameData) this.pathNodes.elementAt(i);

                    // Each enemy starts at the node origin, lowered by half this chaser's frame
                    // height and then by half its own. It gets a random value from 1 to 100 and
                    // follows the node's path.
                    newEnemy = new Enemy(creepImage, overlay, node.originX,
                                         node.originY + (frameHeight >> 1),
                                         (Math.abs(GameDisplay.random.nextInt() % 100)) + 1,
                                         node.pathX,
                                         node.pathY, true);

                    newEnemy.setTarget(Game.instance.hero);
                    newEnemy.position.setY(newEnemy.position.getY()+
                                   (newEnemy.frameHeight>>1));
                                   newEnemy.spawnState=0;
                    Game.dirty = true;
                    GameDisplay.taskQueues[0].addElement(newEnemy);
                    validEnemies++;

                    if (validEnemies>=this.maxEnemies) break;
                }
            }
        }
    }

    /**
     * Moves the chaser back and forth across three board slots one leg at a time, taking one
     * stepDeltas step per call. At the end of each leg it spawns enemies and parks for 4000
     * frame-number units. The sign of step2 sets the x direction. For turrets and evaders, index
     * becomes 2 when stepping right, 0 when stepping left, and otherwise stays 1.
     */
    public void patrol(long frameNumber)
    {
        index = 1;
        int tmpPos;

        // Still parked. The wait is cut short only when the chaser is at the start of a leg
        // (pathIndex 0) and its current slot is in state 1 or 4; otherwise nothing moves.
        if ((frameNumber - nextMoveTime) < 0)
        {
            if (Board.slots[index2].state==1
                ||Board.slots[index2].state==4)
            {
                if (pathIndex==0)
                {
                    nextMoveTime=0;
                    moving=true;
                }
                else
                return;
            }
            else return;
        }
        tmpPos = 0;
        if (moving)
        {
            // At a new leg, index2 is clamped and step2 reversed at the ends, so slot 0 always
            // heads right and slot 2 left. At slot 1, step2 keeps its previous sign.
            if (index2 <= tmpPos)
            {
                index2 = tmpPos;
                step2 = 1;
            }
            else
                if (index2 >= 2)
            {
                index2 = 2;
                step2 = -1;
            }
            moving=false;

            // If the slot ahead is in state 1 or 4 and the current one is not, the chaser stays
            // put and parks another 4000 units, with moving left set so the leg is planned again.
            // If both are in those states, step2 turns toward the first slot in any other state.
            // When no such slot exists, the direction is kept.
            if (Board.slots[index2+step2].state==
                1||
                Board.slots[index2+step2].state==
                4)
            {
                if (Board.slots[index2].state!=
                1&&Board.slots[index2].state!=
                4)
                {
                    moving=true;
                    direction=MOVE_UP;
                    setDirection(1);
                    nextMoveTime=frameNumber+4000;
                    return;
                }
                else
                for (int i=0;i<Board.slots.length;i++)
                {
                    if (Board.slots[i].state!=
                    1&&Board.slots[i].state!=
                    4)
                    {
                        step2=i>index2 ? 1 :-1;
                        break;
                    }
                }
            }
            // index2 changes once per leg; the step calls that follow only move x.
            index2 += step2;
        }
        // pathIndex is advanced before use, so a leg makes stepDeltas.length - 1 moves. With 6
        // deltas, entries 1 to 5 are applied and the sixth call ends the leg.
        if (++pathIndex >= stepDeltas.length)
        {
            moving=true;
            spawnEnemies(position.getX());
            pathIndex = 0;
            direction=MOVE_UP;
            setDirection(1);
            nextMoveTime= frameNumber+4000;
            return;
        }
        // A deadline equal to the current frame lets the next call pass the wait check, since the
        // difference is then 0, not negative.
        nextMoveTime = frameNumber;
        int tmp;
        if (step2 == 1)
        {
            tmp = position.getX() + stepDeltas[pathIndex];
            if (kind==SPRITE_TURRET||kind==SPRITE_EVADER)
                index=2;
        }
        else
        {
            tmp = this.position.getX() - stepDeltas[pathIndex];
            if (kind==SPRITE_TURRET||kind==SPRITE_EVADER)
                index=0;
        }
        position.moveXTo(tmp, 3);
    }

    /**
     * Steps the landing sequence. blink flips whenever frameTime is a multiple of 5, including 0.
     * Once frameTime exceeds the current LevelTables.pathLengths entry, frameIndex advances and
     * animFrame takes the matching pathIndices entry. At the last pathLengths entry the chaser
     * returns to IDLE, so pathIndices needs as many entries as pathLengths.
     */
    public void animateLanding()
    {
        if (frameTime%5==0)
        blink=blink==0 ? 1 : 0;
        if (frameIndex>=LevelTables.pathLengths.length-1)
        {
            state = IDLE;
            frameIndex = 0;
            frameTime = 0L;
        }
        else
            if (frameTime > LevelTables.pathLengths[this.frameIndex])
        {
            int spriteFrame = LevelTables.pathIndices[++this.frameIndex];
            this.animFrame = spriteFrame;
            this.frameTime = 0L;
        }
    }

    /**
     * Works in two phases around updatePosition for frame number f. Timers, patrol and spawn
     * decisions run first. Afterwards, using the x saved beforehand, it handles direction changes
     * and each kind's animation. Only turrets read heroPosition.
     */
    public void tick(long f, Motion heroPosition)
    {
        int tmpX=position.x;
        if (kind == Chaser.SPRITE_EVADER)
        {
            frameTime += 1L;

            // An idle evader starts a landing once frameTime exceeds the current pathSpeeds entry.
            // setIndex then moves to the next entry and wraps, so the waits cycle through the
            // table.
            if (state==IDLE)
            {
                if (frameTime > LevelTables.pathSpeeds[setIndex])
                {
                    setIndex++;

                    if (setIndex >= LevelTables.pathSpeeds.length)
                        setIndex = 0;

                    state = STATE_LANDING;
                    this.frameIndex = 0;
                    this.frameTime = 0L;
                    this.blink = 0;
                    this.animFrame = 4;
                }
            }
            this.tickCount++;

            // tickCount runs from 1 to 4, so patrol runs on every fourth tick.
            if (tickCount>3)
            {
                this.tickCount = 0;
                patrol(f);

                // During the middle moves of a leg, part frame counters change in staggered
                // windows, where n is the region table's frame count. Counters that count down
                // turn while pathIndex is i+2 to i+n+1 and wrap from 0 to 3. Counters that count
                // up turn while it is i+1 to i+n and wrap from n-1 to 0. With n 4 on a leftward
                // leg, part 0's head frames change at steps 2 to 5 and part 2's at 4 to 7.
                if (pathIndex>0&&pathIndex<stepDeltas.length-1)
                {
                    for (int i = 0; i < leftFrames.length; i++)
                    {
                        if (this.direction == MOVE_LEFT)
                        {
                            if ((i+2) <= pathIndex && (i+2+LevelTables.sourceRegions[0].length)>pathIndex)
                            {
                                if (leftFrames[i]!=0)
                                    leftFrames[i]--;
                                else
                                    leftFrames[i]=3;
                            }
                        }
                        else
                        if (this.direction==MOVE_RIGHT)
                        {
                            if ((i+1) <= pathIndex && (i+1+LevelTables.sourceRegions[0].length)>pathIndex)
                            {
                                if (leftFrames[i]<LevelTables.sourceRegions[0].length-1)
                                    leftFrames[i]++;
                                else
                                leftFrames[i]=0;
                            }
                        }
                    }
                    for (int i = 0; i < rightFrames.length; i++)
                    {
                        if (this.direction == MOVE_RIGHT)
                        {
                            if ((i+2) <= pathIndex && (i+2+LevelTables.targetRegions[0].length)>pathIndex)
                            {
                                if (rightFrames[i]!=0)
                                    rightFrames[i]--;
                                else
                                    rightFrames[i]=3;
                            }
                        }
                        else
                        if (this.direction==MOVE_LEFT)
                        {
                            if ((i+1) <= pathIndex && (i+1+LevelTables.sourceRegions[0].length)>pathIndex)
                            {
                                if (rightFrames[i]<LevelTables.sourceRegions[0].length-1)
                                    rightFrames[i]++;
                                else
                                    rightFrames[i]=0;
                            }
                        }
                    }
                }
            }
        }
        else
        if (kind==SPRITE_DRONE)
        {
            // Drone timers run only while a teleport is in progress.
            if (state!=IDLE)
                frameTime += 1L;
        }
        else
        if (kind==SPRITE_TURRET)
        {
            if (++tickCount>3)
            {
                tickCount=0;
                patrol(f);
            }
            if (state!=IDLE)
            frameTime+=1;
        }
        else
        if (kind==SPRITE_BOSS)
        {
            // A boss starts a landing and spawns enemies on the same pathSpeeds schedule as an
            // evader, but only while energy is positive.
            frameTime+=1;
            if (state==IDLE)
            {
                if (frameTime > LevelTables.pathSpeeds[setIndex]&&energy>0)
                {
                    spawnEnemies(position.getX());
                    setIndex++;
                    if (setIndex >= LevelTables.pathSpeeds.length)
                        setIndex = 0;
                    state = STATE_LANDING;
                    this.frameIndex = 0;
                    this.frameTime = 0L;
                    this.blink = 0;
                    this.animFrame = 4;
                }
            }
            if (frozen)
            {
                if ((f-lastRespawnTime)>8000)
                    frozen=false;
            }
            if (!frozen)
            {
                if (needsRespawn)
                {
                    // Relaunch: all three minions are placed on the boss and sent one screen
                    // height down, one straight, one half a screen right and one half a screen
                    // left. needsRespawn is raised again only by drawScene, when a minion leaves
                    // the bottom of the screen.
                    if ((f-lastRespawnTime)>8000)
                    {
                         minions[0].position.x=position.x;
                         minions[0].position.y=position.y;
                         minions[1].position.x=position.x;
                         minions[1].position.y=position.y;
                         minions[2].position.x=position.x;
                         minions[2].position.y=position.y;
                        minions[0].position.moveTo(position.getX(),
                            position.getY()+GameCanvas.screenHeight,50);
                        minions[1].position.moveTo(position.getX()+
                                           (GameCanvas.screenWidth>>1),
                            position.getY()+GameCanvas.screenHeight,50);
                        minions[2].position.moveTo(position.getX()-
                                           (GameCanvas.screenWidth>>1),
                            position.getY()+GameCanvas.screenHeight,50);
                        needsRespawn=false;
                        lastRespawnTime=f;
                        frozen=false;
                    }
                }
                for (int i=0;i<3;i++)
                {
                    minions[i].updatePosition();
                    minions[i].advance();
                }
            }
        }

        // Applies this tick's motion. The comparisons below rely on tmpX having been read before
        // this call.
        prevEnergy=energy;
        updatePosition();

        if (kind == SPRITE_EVADER) {
            // An evader that moves while parked takes its facing from the sign of the x change,
            // which also resets its part frames. Once it faces a side, each further move only
            // records f as lastTurnTime.
            if (tmpX!=position.x)
            {
                if (direction==MOVE_UP)
                {
                    if (tmpX>position.x)
                    this.direction=MOVE_LEFT;
                    else
                    this.direction=MOVE_RIGHT;
                    setDirection(direction);
                }
                else
                lastTurnTime=f;
            }
            // Each part's screen position is the chaser position plus the offset for that part's
            // current frame; drawScene reads these values.
            for (int i = 0; i < this.bodyX.length; i++)
            {
                bodyX[i] = this.position.getX() + this.bodyOffsets[i][rightFrames[i]][0];
                bodyY[i] = this.position.getY() + this.bodyOffsets[i][rightFrames[i]][1];

                partX[i] = this.position.getX() + this.headOffsets[i][leftFrames[i]][0];
                partY[i] = this.position.getY() + this.headOffsets[i][leftFrames[i]][1];
            }
            if (state == STATE_LANDING)
                animateLanding();
        }
        else
        if (kind == SPRITE_DRONE)
        {
            int i;

            // spawn pending
            if (state==IDLE&&energy>0)
            {
                state=STATE_LANDING;
                spawnEnemies(position.getX());
                i = Math.abs(GameDisplay.random.nextInt() % 4);

                this.position.setX(spawnX[i]);
                this.position.setY(spawnY[i]);
                frameTime = 0;
                frameIndex = 0;
                index = 0;
            }

            // After each pathDelays wait, the frame index takes the next pathTurns value. At the
            // last entry the drone goes idle, and the next tick starts another teleport if energy
            // remains.
            if (this.frameIndex >= LevelTables.pathTurns.length - 1)
            {
                state=IDLE;
                frameTime = 0L;
                frameIndex = 0;
                index = 0;
            } else {
                int delay = LevelTables.pathDelays[this.frameIndex];

                if (this.frameTime > delay)
                {
                    this.index = (LevelTables.pathTurns[++this.frameIndex]);
                    this.frameTime = 0L;
                }
            }
        }
        else if (kind == SPRITE_TURRET)
        {
            // A turret acts only while parked (MOVE_UP); a moving turret only records
            // lastTurnTime.
            if (direction!=MOVE_UP)
            {
                lastTurnTime=f;
            }
            else
            {
                if (state!=IDLE)
                {
                    // Each time frameTime exceeds the pathCounts delay for the step, the turret
                    // frame advances. The sequence ends after turret.frameCount*2-1 steps or when
                    // pathCounts runs out, whichever comes first, and the turret returns to frame
                    // 0.
                    if (frameIndex>=LevelTables.pathCounts.length)
                    {
                        state = IDLE;
                        frameTime = 0L;
                        frameIndex = 0;
                        turret.index = 0;
                    } else {
                        int delay
                                = LevelTables.pathCounts[this.frameIndex];

                        if (this.frameTime > delay)
                        {
                            turret.advance();

                            if (++frameIndex>=(turret.frameCount*2)-1)
                            {
                                state=IDLE;
                                frameIndex=0;
                                turret.index=0;
                            }
                            this.frameTime = 0L;

                        }
                    }
                }
                else
                {
                    // roll is 1 to 10. On 1 to 5, direction becomes MOVE_RIGHT and no pop-up
                    // happens until patrol parks the turret again. Otherwise it appears at one of
                    // the first six spawn points, using imageOn when that point is right of the
                    // hero and imageOff otherwise.
                    int roll = Math.abs(GameDisplay.random.nextInt() % 10) + 1;

                    if (roll < 6)
                    {
                        direction=2;
                        return;
                    }
                    state=STATE_LANDING;
                    roll = Math.abs(GameDisplay.random.nextInt() % 6);

                    if (spawnX[roll]>heroPosition.getX())
                    {
                        turret.image = imageOn;
                        turret.facingFlags=1;
                        facingRight=true;
                    }
                    else
                    {
                        turret.image = imageOff;
                        turret.facingFlags=2;
                        facingRight=false;
                    }
                    turret.position.setX(spawnX[roll]);
                    turret.position.setY(spawnY[roll]);
                }
            }
        }
        else
        if (kind==SPRITE_BOSS)
        {
            if (state==STATE_LANDING)
                animateLanding();
        }
    }

    /**
     * IDLE and STATE_LANDING are state values, and the MOVE_* constants are direction values that
     * share numbers with them (MOVE_UP equals STATE_LANDING), so a number alone does not tell
     * which field it belongs to. SPRITE_* are the kind codes.
     */
    public static final short IDLE = 0;
    public static final short STATE_LANDING = 1;
    public static final short MOVE_UP = 1;
    public static final short MOVE_RIGHT = 2;
    public static final short MOVE_LEFT = 0;
    public static final short SPRITE_EVADER = 11;
    public static final short SPRITE_DRONE = 12;
    public static final short SPRITE_TURRET = 13;
    public static final short SPRITE_BOSS = 14;
};
