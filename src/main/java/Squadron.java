/*
 * Drives a small group of actors (three in mode 0, two otherwise) that climb the screen and then
 * play a tail animation before dropping out. update dispatches on mode to a follow, line or grab
 * routine. Each routine moves the actors, detaches those that reach their end point and advances
 * the tails until they finish; paint draws an actor or, once it is detached, its tail. In mode 3,
 * outside code hands candidates to tryGrab, after which an actor homes in on its grabber and
 * reserves it through reservedCount. In modes 0, 1 and 3, finished is set once no actor is active
 * or detached.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Squadron implements GameView {
    public SpriteAnimator[] actors;

    public int originX;
    public int originY;
    public int phase;
    public int tick;
    public int mode;
    public int resetDelay;
    /**
     * Cleared once an actor's tail has played out or, in mode 3, when the actor reaches its
     * grabber or nears the top.
     */
    public boolean[] actorActive;

    public boolean finished;
    /**
     * Static image for the tails, overwritten from Assets on every construction; the image
     * parameter only feeds the actors.
     */
    public static Image sharedImage;
    public SpriteAnimator target;
    /**
     * Scroll position subtracted from world coordinates when drawing or detaching.
     */
    public Motion viewport;

    /**
     * One eighth of the screen width: the per-frame climb in mode 3, before frame scaling.
     */
    public static final int stepSize = GameCanvas.screenWidth >> 3;

    /**
     * Allocated only in mode 3, like grabX, grabY and grabTime, so tryGrab needs a mode 3
     * squadron.
     */
    public boolean[] grabbed;
    /**
     * Animator each mode 3 actor homes in on; its reservedCount is 1 while held and -1 once
     * released.
     */
    public SpriteAnimator[] grabbers = new SpriteAnimator[ 2];
    public SpriteAnimator[] tails;
    private int[] spawnX;
    public boolean[] detached;
    /**
     * Horizontal drift in mode 0, growing by one every third tick.
     */
    public int waveOffset;
    public int[] grabX;
    public int[] grabY;
    public int[] grabTime;

    public int grabRange;


    public Squadron(Image image, int originX, int originY, Motion viewport, int mode )
    {
        this.mode = mode;

        this.originX = originX;
        this.originY = originY;

        Squadron.sharedImage = Assets.squadronImage;

        this.viewport = viewport;

        this.phase = 0;
        this.tick = 0;

        this.waveOffset = 1;

        final int count = mode == 0 ? 3 : 2;

        actors = new SpriteAnimator[ count];
        actorActive = new boolean[ count];
        detached = new boolean[ count];
        tails = new SpriteAnimator[ count];
        spawnX = new int[ count];

        int idx = 0;

        for ( ; idx < actors.length; idx++ )
        {
            actors[ idx] = new SpriteAnimator( image, 3, 1 );
            actorActive[ idx] = true;
            detached[ idx] = false;

            tails[ idx] = new SpriteAnimator( Squadron.sharedImage, 5, 0 );

            tails[ idx].minIndex = 0;

            tails[ idx].setSprite( GameDisplay.startSprite, 1 );

            actors[ idx].position.x = this.originX;
            // Starts each actor a screen height, shifted left by 8, below originY.
            actors[ idx].position.y = this.originY + ( ( GameCanvas.screenHeight << 8 ) );

            // -1 marks that line mode has not yet taken a spawn X for this actor.
            spawnX[ idx] = -1;
        }

        if ( mode == 3 )
        {
            grabbed = new boolean[ 2];

            grabX = new int[ 2];
            grabY = new int[ 2];
            grabX[ 0] = 0;
            grabY[ 0] = 0;
            grabX[ 1] = 0;
            grabY[ 1] = 0;

            grabTime = new int[ 2];

            resetDelay = 70;

            grabRange = 10;

            for ( idx = 0; idx < actors.length; idx++ )
            {
                grabbed[ idx] = false;
                grabTime[ idx] = 0;
            }

            // Mode 3 places the two actors grabRange apart on either side of the origin, taken
            // shifted right by 8.
            actors[0].position.setX((originX >> 8) + grabRange);
            actors[0].position.setY(originY >> 8);

            actors[1].position.setX((originX >> 8) - grabRange);
            actors[1].position.setY((originY >> 8));
        }
    }

    public void paintActors(Graphics g, int offset)
    {
        // offset leaves that many trailing actors undrawn. A detached actor's tail is drawn at the
        // screen position stored by detach, so it stays put while the view scrolls; an active
        // actor is drawn relative to the viewport.
        for ( int idx = 0; idx < actors.length - offset; idx++ )
        {
            if ( detached[ idx] )
            {
                tails[ idx].drawCurrent( g, tails[ idx].position.getX(), tails[ idx].position.getY(), 3 );
            }
            else if ( actorActive[ idx] )
            {
                actors[ idx].drawCurrent( g, actors[ idx].position.getX() - viewport.getX(), actors[ idx].position.getY() - viewport.getY(), 3 );
            }
        }
    }

    public void paint(Graphics g){
        int triggerTick;

        if ( this.mode == 1 )
        {
            for ( int idx = 0; idx < actorActive.length; idx++ )
            {
                triggerTick = idx == 0 ? 10 : 14;

                // Mode 1 detaches actor 0 when tick is 9 and actor 1 when it is 13, provided that
                // actor's tail has not started.
                if ( actorActive[ idx] && !detached[ idx] && tails[ idx].index == 0 && tick == triggerTick - 1 )
                {
                    detach( idx );
                }
            }
        }

        paintActors( g, 0 );
    }

    public void update( final Motion motion )
    {
        switch ( this.mode )
        {
            case 0 :
                updateFollow();
                break;

            case 1 :
                updateLine( motion );
                break;

            case 3 :
                updateGrab();
                break;

            default :
                break;
        }
    }

    /**
     * Mode 0 only: the final check reads indices 0 to 2.
     */
    public void updateFollow()
    {
        final int baseX = originX >> 8;
        final int baseY = originY >> 8;

        if ( tick % 3 == 0 )
        {
            waveOffset++;
        }

        for ( int idx = 0, side = 0; idx < actors.length; idx++ )
        {
            // side is -1, 0 and 1, so the three actors sit one frame width apart around baseX.
            side = idx - 1;

            if ( actorActive[ idx] && !detached[ idx] )
            {
                actors[ idx].position.setX( baseX + ( side * actors[ idx].frameWidth ) + waveOffset );
                // Rises half an image height per phase step; phase 4 with height 20 puts the actor
                // 40 above baseY.
                actors[ idx].position.setY( baseY - ( phase * ( actors[ idx].image.getHeight() >> 1 ) ) );
                actors[ idx].advance();

                // Detaches the actor once it is above the viewport's top edge.
                if ( ( actors[ idx].position.getY() - viewport.getY() ) < 0 )
                {
                    detach( idx );
                }
            }

            if ( detached[ idx] )
            {
                // Plays the tail to its last index, then retires the actor.
                if ( tails[ idx].index < tails[ idx].maxIndex )
                {
                    tails[ idx].advance();
                }
                else
                {
                    detached[ idx] = false;
                    actorActive[ idx] = false;
                }
            }
        }

        phase += GameDisplay.scaleByFrame( 1 );

        tick++;

        if ( !actorActive[ 0] && !actorActive[ 1] && !actorActive[ 2] && !detached[ 0] && !detached[ 1] && !detached[ 2] )
        {
            finished = true;
        }
    }

    public void updateGrab()
    {
        for ( int idx = 0; idx < actors.length; idx++ )
        {
            if ( detached[ idx] )
            {
                if ( tails[ idx].index < tails[ idx].maxIndex )
                {
                    tails[ idx].advance();
                }
                else
                {
                    detached[ idx] = false;
                    actorActive[ idx] = false;

                    // Releases the grabber once the tail has played out, so it can be grabbed
                    // again.
                    if ( grabbers[ idx] != null )
                    {
                        grabbers[ idx].reservedCount = -1;
                    }
                }
            }
            else if ( actorActive[ idx] )
            {
                final int actorY = actors[ idx].position.getY();

                if ( !grabbed[ idx] )
                {
                    // Unheld actors climb stepSize per frame, scaled by GameDisplay.
                    final int nextY = actorY - GameDisplay.scaleByFrame( Squadron.stepSize );

                    actors[ idx].position.setY( nextY );
                }
                else
                {
                    final int dist = GameDisplay.approxDistance( grabbers[ idx].position.getX(), grabbers[ idx].position.getY(), actors[ idx].position.getX(), actors[ idx].position.getY() );

                    // Reaching the grabber starts the tail and retires the actor at once.
                    if ( dist == 0 )
                    {
                        detach( idx );
                        actorActive[ idx] = false;
                    }

                    // The two 100s cancel, leaving (25600 * ((dist << 8) / 307200)) >> 16: dist
                    // 12000 gives 10 after the division, 256000 before the shift and speed 3. Any
                    // dist below 3600 gives 0, which is raised to 1 so the actor still moves.
                    int speed = 100 - ( 100 - ( 25600 * ( ( dist << 8 ) / 307200 ) >> 8 >> 8 ) );

                    if ( speed == 0 )
                    {
                        speed = 1;
                    }

                    // Re-reserves the grabber every frame while it is held.
                    grabbers[ idx].reservedCount = 1;

                    actors[ idx].position.moveTo( grabbers[ idx].position.getX(), grabbers[ idx].position.getY(), speed );
                }

                actors[ idx].advance();
                actors[ idx].updatePosition();
            }

            // Any active actor within two frame heights of the viewport top is detached and
            // retired.
            if ( actors[ idx].position.getY() < viewport.getY() + 2 * actors[ idx].frameHeight && ( actorActive[ idx] ) )
            {
                detach( idx );
                actorActive[ idx] = false;
            }
        }

        tick++;

        if ( !actorActive[ 0] && !actorActive[ 1] && !detached[ 0] && !detached[ 1] )
        {
            finished = true;
        }
    }

    /**
     * Mode 1: both actors track motion's Y, and each takes motion's X once, the first time it
     * moves.
     */
    public void updateLine(final Motion motion)
    {
        final int lineY = motion.getY();

        if ( actorActive[ 0] )
        {
            if ( spawnX[ 0] == -1 )
            {
                spawnX[ 0] = motion.getX();
                actors[ 0].position.setX( spawnX[ 0] );
            }

            actors[ 0].position.setY( lineY - phase * ( actors[ 0].image.getHeight() >> 1 ) );
            actors[ 0].updatePosition();
        }

        if ( actorActive[ 1] )
        {
            // Actor 1 starts after phase 8 and then rises a full image height of actor 0 per phase
            // step, twice actor 0's rate.
            if ( phase > 8 )
            {
                if ( spawnX[ 1] == -1 )
                {
                    spawnX[ 1] = motion.getX();
                    actors[ 1].position.setX( spawnX[ 1] );
                }

                actors[ 1 ].position.setY( lineY - ( phase - 8 ) * actors[ 0 ].image.getHeight() );
                actors[ 1 ].updatePosition();
            }
        }

        for ( int i = 0; i < actors.length; i++ )
        {
            actors[ i ].advance();
        }

        // Unlike the other modes, tails advance here only while the actor is still marked active.
        if ( detached[ 0 ] && actorActive[ 0 ] )
        {
            if ( tails[ 0 ].index < tails[ 0 ].maxIndex )
            {
                tails[ 0 ].advance();
            }
            else
            {
                detached[ 0 ] = false;
                actorActive[ 0 ] = false;
            }
        }

        if ( detached[ 1 ] && actorActive[ 1 ] )
        {
            if ( tails[ 1 ].index < tails[ 1 ].maxIndex )
            {
                tails[ 1 ].advance();
            }
            else
            {
                detached[ 1] = false;
                actorActive[ 1] = false;
            }
        }

        // phase stops advancing once both actors are retired.
        if ( !actorActive[ 0] && !actorActive[ 1] )
        {
            finished = true;
        }
        else
        {
            phase += GameDisplay.scaleByFrame( 1 );
        }

        tick++;
    }

    /**
     * Takes only unreserved candidates, those with reservedCount below 0. The first grab records
     * the candidate as target, with its position and time. Later calls switch to a candidate only
     * if it is nearer the actor, releasing the old grabber. Returns whether the grabber changed.
     */
    public boolean tryGrab(SpriteAnimator candidate, int idx, int time)
    {
        if ( !grabbed[ idx] )
        {
            if ( candidate.reservedCount < 0 )
            {
                target = candidate;
                grabX[ idx] = candidate.position.getX();
                grabY[ idx] = candidate.position.getY();
                grabbed[ idx] = true;

                grabbers[ idx] = candidate;

                grabbers[ idx].reservedCount = 1;

                grabTime[ idx] = time;

                return true;
            }

            return false;
        }

        final int currentDist = ( GameDisplay.approxDistance( actors[ idx].position.getX(), actors[ idx].position.getY(), grabbers[ idx].position.getX(), grabbers[ idx].position.getY() ) );
        final int newDist = ( GameDisplay.approxDistance( actors[ idx].position.getX(), actors[ idx].position.getY(), candidate.position.getX(), candidate.position.getY() ) );

        if ( ( newDist < currentDist ) && candidate.reservedCount < 0 )
        {
            grabX[ idx] = candidate.position.getX();
            grabY[ idx] = candidate.position.getY();

            grabbers[ idx].reservedCount = -1;

            grabbers[ idx] = candidate;

            grabbers[ idx].reservedCount = 1;

            return true;
        }

        return false;
    }

    /**
     * Starts the tail only once per cycle: an actor that is already detached, or whose tail index
     * has moved from 0, is ignored. The tail's position is stored in screen coordinates at this
     * moment.
     */
    public void detach(int idx)
    {
        if ( !detached[ idx] && tails[ idx].index == 0 )
        {
            detached[ idx] = true;

            tails[ idx].position.setX( actors[ idx].position.getX() - viewport.getX() );
            tails[ idx].position.setY( actors[ idx].position.getY() - viewport.getY() );
        }
    }
}
