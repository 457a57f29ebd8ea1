/*
 * Moves an animator along a looping path of points from FrameData: it steps toward each point in
 * turn through Motion and jumps back to the first point after the last. At points whose type byte
 * is 50, it turns showFront off when no minions are queued or when an active one lies close by.
 * Entities of kind 40 then show the back image, and reaching the end of the path restores the
 * front. paintAt draws the walker centred and skips it when it is wholly off-screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker extends SpriteAnimator implements GameView {
    public int delay;
    public int pointCount;
    public int frameIndex;
    public int yOffset;

    public Image frontImage;
    public Image backImage;

    public boolean showFront;
    /**
     * Row 0 holds the path X values and row 1 the path Y values, both indexed by frameIndex.
     */
    public short[][] framePositions;
    public byte[] frameTypes;


     public Walker(Image frontImage, Image backImage, FrameData data, int startIndex, int baseOffset)
    {
        position = new Motion();

        this.framePositions = new short[ 2 ][];

        this.entityKind = data.count;

        this.frontImage = frontImage;
        this.backImage = backImage;

        image = this.frontImage;

        position = new Motion();

        this.framePositions[ 0 ] = data.pathX;
        this.framePositions[ 1 ] = data.pathY;

        step = 1;
        this.pointCount = this.framePositions[ 0 ].length;

        frameIndex = startIndex;

        super.frameCount = 1;
        // With a single frame, the frame spans the whole image.
        super.frameWidth = image.getWidth() / super.frameCount;
        super.frameHeight = image.getHeight();

        super.mode = 0;

        radius = frameWidth >> 1;

        position.setX( this.framePositions[ 0 ][ startIndex] );
        position.setY( this.framePositions[ 1 ][ startIndex] );

        this.frameTypes = data.payload;

        // Kind 40 always uses delay 20 per leg; other kinds use 5 plus baseOffset, so baseOffset 3
        // gives 8.
        if ( this.entityKind == 40 )
        {
            delay = 20;
        }
        else
        {
            delay = 5 + baseOffset;
        }

        showFront = true;
    }
    
    public void paintAt(Graphics g, int x, int y)
    {
        int toX = position.getX() - x;
        int toY = position.getY() - y;

        // Culls the walker when its frame, centred on toX and toY, lies wholly outside the screen.
        if ( toX + ( frameWidth >> 1 ) <= 0 || toX - ( frameWidth >> 1 ) >= GameCanvas.screenWidth || toY + ( frameHeight >> 1 ) <= 0 || toY - ( frameHeight >> 1 ) >= GameCanvas.screenHeight )
        {
            return;
        }

        drawCurrent( g, toX, toY, 3 );
    }

    public void updatePosition()
    {
        if ( entityKind == 40 )
        {
            // The image follows showFront only for kind 40, and only from the call after showFront
            // changes.
            image = showFront ? frontImage : backImage;
        }

        position.step();

        // Both step counts at zero mean the current point has been reached.
        if ( position.stepsX == 0 && position.stepsY == 0 )
        {
            if ( frameTypes != null && frameTypes[ frameIndex] == 50 )
            {
                if ( GameDisplay.taskQueues[2].size() == 0 )
                {
                    showFront = false;
                }

                for ( int idx = 0; idx < GameDisplay.taskQueues[ 2].size(); idx++ )
                {
                    final Minion minion = (( Minion ) GameDisplay.taskQueues[ 2].elementAt( idx ));
                    final int savedRadius = minion.hitRadius;

                    // widen the hit radius only for this proximity test
                    minion.hitRadius *= 2;

                    // Tests a point half the minion's height above the walker against the widened
                    // radius; the first hit ends the search, and the radius is restored on both
                    // branches.
                    if ( minion.contains( position.getX(), position.getY() - ( minion.height >> 1 ) ) )
                    {
                        if ( minion.active )
                        {
                            showFront = false;
                        }

                        minion.hitRadius = savedRadius;
                        break;
                    }
                    else
                    {
                        minion.hitRadius = savedRadius;
                    }
                }
            }

            // Heads for the next point, moved down by yOffset; after the last point it jumps
            // straight back to point 0 without yOffset and resets showFront.
            if ( ++this.frameIndex < this.pointCount )
            {
                this.position.moveTo( this.framePositions[ 0 ][ frameIndex], this.framePositions[ 1 ][ this.frameIndex] + this.yOffset, this.delay );
            }
            else
            {
                showFront = true;

                this.position.setX( this.framePositions[ 0 ][ 0 ] );
                this.position.setY( this.framePositions[ 1 ][ 0 ] );

                this.frameIndex = 0;
            }
        }
    }
}
