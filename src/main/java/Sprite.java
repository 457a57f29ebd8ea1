/*
 * Holds shared sprite definitions and draws each one as a set of tiles cut from sheet images.
 * loadTiles fills a static table of five-byte tile records, and readFrames parses one sprite's
 * frame lists. loadFrameImages pulls the sheet images that each frame's tiles need into the static
 * images and imageFlags arrays, and releaseImages empties them again. Definitions are registered
 * in the static sprites array; acquire and copyFrom increase the registry entry's useCount, and
 * copyFrom gives later copies their own frameData. draw walks the current variant's tile entries,
 * picks a sheet image per tile from animStep and the facing, and blits it through a clip
 * rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Sheet images indexed by a tile record's image byte plus an animation offset; initImages
     * sizes the array at twice the image count, so an image flagged 0x80 can keep a second image
     * in the slot after it.
     */
    private static Image[] images;
    /**
     * Per-image bits as this class reads them: the low seven bits give the number of animation
     * steps or levels, 0x80 marks a paired second image per step, and bit 8 + level marks that
     * level as loaded.
     */
    private static short[] imageFlags;
    /**
     * One short array per record read by readFrames: nine header shorts, then count groups of two
     * shorts for kind 4 or four shorts otherwise.
     */
    public short[][] frameData;
    public int variant;
    /**
     * Read by draw and by the bounds getters; draw overwrites it from resolveFacing on every call.
     */
    public int facing;
    /**
     * When zero or more, resolveFacing and the bounds getters use this instead of facing; -1 means
     * unset.
     */
    public int forcedFacing = -1;
    public int offsetX;
    public int offsetY;
    public int anchorX;
    public int anchorY;
    public int holdTime = 0;
    public int animTime = 0;
    public int speed = 200;
    public int frameDelay = 5;
    public int group = -1;
    public int phase = 0;
    public boolean visible = true;
    public short clipX;
    public short clipY;
    public int lifetime = 100;
    public byte loopMode = 1;
    public int mode = 0;
    /**
     * Screen Y limit for draw: tile rows at or below it are cut off.
     */
    public int clipHeight = 512;
    public boolean active = true;
    public int spriteIndex;
    public static int clipMinX = -2147483647;
    public static int clipMinY = -2147483647;
    public static int clipMaxX = 2147483647;
    public static int clipMaxY = 2147483647;
    /**
     * One byte array per variant: a five-byte header (kind, left, top, right, bottom plus one),
     * then four-byte tile entries of signed dx, signed dy and a big-endian tile number.
     */
    public byte[][] frames;
    /**
     * Animation step added to a tile's image index in draw; images with fewer steps fall back to
     * step 0.
     */
    public int animStep;
    private boolean clipped = false;
    public int priority = -1;
    /**
     * Number of users recorded on a registry entry; loadFrameImages does nothing while it is zero.
     */
    public int useCount = 0;
    /**
     * Bit n enables the nth tile entry of the drawn frame; -1 draws all of them, and entries past
     * the 64th are never drawn because the bit shifts out to zero.
     */
    public long frameMask = -1;
    /**
     * Five bytes per tile: source x and y within the sheet, width, height, then the sheet image
     * index.
     */
    public static byte[] tileData;
    public int cacheIndex = -1;
    /**
     * Registry of shared definitions, sized by initSprites; copyFrom rejects indices outside it.
     */
    public static Sprite[] sprites;

    /**
     * Returns the registry instance itself, not a copy, and counts one more user on it, so
     * loadFrameImages will act on it.
     */
    public static Sprite acquire( final int index )
    {
        final Sprite sprite = sprites[index];

        sprite.useCount++;

        return sprite;
    }

    /**
     * Reads the total tile count, then run-length groups: each group gives a repeat count and one
     * image byte shared by that many four-byte tiles. A group with repeat 3 and image byte 7
     * yields three records whose fifth byte is 7. The repeats must add up to at most the total, or
     * writing past the array throws.
     */
    public static void loadTiles(final DataInputStream stream) throws IOException
    {
        tileData = new byte[ 5 * stream.readShort() ];

        int idx = 0;

        for ( int groupCount = stream.readShort(); groupCount > 0; groupCount-- )
        {
            final short repeat = stream.readShort();
            final byte tag = stream.readByte();

            for ( int k = repeat; k > 0; k-- )
            {
                stream.readFully( tileData, idx, 4 );
                idx += 4;
                tileData[ idx++ ] = tag;
            }
        }
    }

    public static void initImages( final int count )
    {
        // Two slots per image, so an image flagged 0x80 can keep its second image in the next
        // slot.
        images = new Image[ count << 1 ];
        imageFlags = new short[ images.length ];
    }

    public void loadFrameImages(final int level)
    {
        // Loaded marker for the requested level; level 2 gives 1 << 10.
        final short bit = ( short ) ( 1 << ( 8 + level ) );

        if ( useCount > 0 )
        {
            for ( int frameIdx = 0; frameIdx < frames.length; frameIdx++ )
            {
                final byte[] frame = frames[ frameIdx ];

                // Skips the five-byte header. Each pass then consumes one four-byte entry: the two
                // offset bytes are skipped here and the two tile-number bytes are read below.
                for ( int pos = 5; pos < frame.length; )
                {
                    pos += 2;

                    // Joins the two bytes into a tile number and multiplies by five to reach its
                    // record; bytes 0x01, 0x02 give tile 258 and offset 1290.
                    final int tileOffset = 5 * ( ( short ) ( ( ( ( short ) ( frame[ pos++ ] & 0xff ) ) << 8 ) ) | ( ( short ) ( frame[ pos++ ] & 0xff ) ) );

                    final byte tile = tileData[ tileOffset + 4 ];
                    // Number of levels the image already reports; it decides which level is
                    // requested.
                    final int count2 = imageFlags[ tile] & 0x7f;

                    int loadLevel;
                    int mask;

                    // A negative level tests the markers of every counted level, so the image
                    // loads only if none is set; with a count of zero the mask is zero and a load
                    // always happens.
                    if ( level < 0 )
                    {
                        loadLevel = level;
                        mask = 0;

                        for ( int bit2 = 0; bit2 < count2; bit2++ )
                        {
                            mask |= ( short ) ( 1 << ( 8 + bit2 ) );
                        }
                    }
                    else if ( ( count2 - 1 ) < level )
                    {
                        if ( count2 > 0 )
                        {
                            loadLevel = ( count2 - 1 );
                        }
                        else
                        {
                            loadLevel = level;
                        }

                        mask = ( short ) ( 1 << ( 8 + loadLevel ) );
                    }
                    else
                    {
                        loadLevel = level;
                        mask = bit;
                    }

                    // Loads only when the chosen marker is clear, so tiles used by many entries do
                    // not reread the resource every time.
                    if ( ( imageFlags[ tile ] & mask ) == 0 )
                    {
                        // Each image is read from its own resource, named /s followed by the image
                        // byte.
                        final DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( new StringBuffer().append( "/s" ).append( tile ).toString() ) );

                        try
                        {
                            try
                            {
                                GameCanvas.loadFrames( stream, images, imageFlags, tile, loadLevel, true );
                            }
                            finally
                            {
                                stream.close();
                            }
                        }
                        catch ( final IOException ex )
                        {
                            // A read failure is only printed, and the loop goes on to the next
                            // tile.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public Sprite()
    {
    }

    /**
     * Builds an instance from a registered one through copyFrom, which also counts the new user.
     */
    public Sprite(final Sprite source)
    {
        copyFrom( source );
    }

    /**
     * Stream layout: two shorts and a long that are skipped; a frame count, with each frame's
     * entry count and bytes; then a record count, with each record's count, kind, two bytes and
     * its shorts.
     */
    public void readFrames(final DataInputStream stream) throws IOException
    {
        stream.readShort();
        stream.readShort();
        stream.readLong();

        final short frameCount = stream.readShort();

        frames = new byte[frameCount][];

        for ( int i = 0; i < frameCount; i++ )
        {
            // Five header bytes plus four per tile entry; an entry count of 3 gives 17 bytes.
            final byte[] frame = new byte[ ( 5 + ( 4 * stream.readShort() ) ) ];

            stream.readFully( frame );

            frames[ i ] = frame;
        }

        frameData = new short[ stream.readShort() ][];

        for ( int i = 0; i < frameData.length; i++ )
        {
            final short count = stream.readShort();
            final byte kind = stream.readByte();

            // Nine header shorts plus two shorts per item for kind 4 and four otherwise; count 3
            // with kind 4 gives 15 shorts.
            final short[] data = new short[ 9 + ( ( kind == 4 ? 2 : 4 ) * count ) ];

            // Header slots 2, 7 and 8 stay zero; the item shorts start at slot 9.
            data[ 4 ] = ( short ) kind;
            data[ 3 ] = ( short ) stream.readByte();
            data[ 5 ] = ( short ) stream.readByte();

            data[ 0 ] = -1;
            data[ 1 ] = -1;

            for ( int j = 9; j < data.length; j++ )
            {
                data[ j ] = stream.readShort();
            }

            data[ 6 ] = Short.MAX_VALUE;

            frameData[ i ] = data;
        }
    }

    /**
     * Returns false whether or not tiles are drawn, and draws nothing while the sprite is inactive
     * or hidden.
     */
    public boolean draw(Graphics graphics, final int x, final int y)
    {
        if ( !active || !visible )
        {
            return false;
        }

        boolean drawn = false;
        int drawX = x + offsetX;
        int drawY = y + offsetY;

        // Refreshes facing on each call, so facing becomes 1 whenever forcedFacing is negative.
        this.facing = resolveFacing();

        int rot = 0;
        final byte[] frame = frames[ variant ];
        final byte head = frame[ 0 ];

        // Of the rot values set here, only 2 affects the drawing below: it occurs for facing 3
        // with a kind-2 frame and selects the paired image.
        switch ( facing )
        {
            case 1 :

                if ( head == 4 )
                {
                    rot = 270;
                }

                break;

            case 2 :

                if ( head == 3 )
                {
                    rot = 1;
                }
                else if ( head == 4 )
                {
                    rot = 180;
                }

                break;

            case 3 :

                if ( head == 2 )
                {
                    rot = 2;
                }
                else if ( head == 4 )
                {
                    rot = 90;
                }

                break;
        }

        long bit = 1;

        int pos = 5;

        while ( pos < frame.length )
        {
            // A disabled entry still consumes its four bytes and its mask bit, so later entries
            // keep their bit positions.
            if ( ( frameMask & bit ) == 0 )
            {
                pos += 4;
                bit <<= 1;
                continue;
            }

            bit <<= 1;

            int dx = frame[ pos++ ];
            int dy = frame[ pos++ ];

            int tileOff = 5 * ( ( short ) ( ( ( ( short ) ( frame[ pos++ ] & 0xff ) ) << 8 ) ) | ( ( short ) ( frame[ pos++ ] & 0xff ) ) );

            // toUnsigned lets source offsets reach 255; width and height stay signed bytes.
            int ax = toUnsigned( tileData[ tileOff++ ] );
            int ay = toUnsigned( tileData[ tileOff++ ] );

            final byte tileW = tileData[ tileOff++ ];
            int tileH = tileData[ tileOff++ ];

            final byte imageIdx = tileData[ tileOff ];
            final short flags = imageFlags[ imageIdx ];

            // A step beyond what the image has falls back to step 0; animStep 3 on an image with 2
            // steps draws step 0.
            final int frameOff = ( animStep < ( flags & 0x7f ) ? animStep : 0 );

            Image image = null;

            int imgIndex = imageIdx + frameOff;

            // Paired images take two slots per step, so the offset is doubled: image byte 10, step
            // 2 and flag 0x80 give slot 14.
            if ( ( flags & 0x80 ) != 0 )
            {
                imgIndex += frameOff;
            }

            // Uses the paired slot (15 in that example) and measures the source x from the image's
            // right edge: width 64, ax 8 and tileW 16 give ax 40.
            if ( rot == 2 && ( ( flags & 0x80 ) != 0 ) )
            {
                image = images[ ++imgIndex ];
                ax = image.getWidth() - ax - tileW;
            }
            else
            {
                image = images[ imgIndex ];
            }

            if ( clipped )
            {
            }

            // For frame kinds 2, 4 and 8, facing 2 reflects the entry vertically and facing 3
            // horizontally around the draw point; dx 3 with width 10 becomes -13 under facing 3.
            if ( head == 2 || head == 4 || head == 8 )
            {
                switch ( facing )
                {
                    case 2 :

                        dy = -dy - tileH;

                        if ( clipped )
                        {
                        }

                        break;

                    case 3 :

                        dx = -dx - tileW;

                        if ( clipped )
                        {
                        }

                        break;
                }
            }

            final int px = dx + drawX;
            final int py = dy + drawY;

            if ( clipped )
            {
            }

            // Trims the bottom of a tile that reaches clipHeight: py 500 and height 20 against 512
            // leave 12 rows, and a tile lying wholly below is skipped.
            int overflow = py + tileH - clipHeight;

            if ( overflow > 0 )
            {
                tileH -= overflow;
            }

            if ( tileH > 0 )
            {
                // The clip exposes only the tile's rectangle of the sheet, which is drawn at px -
                // ax, py - ay; after draw returns, the clip is still set to the last tile's
                // rectangle.
                graphics.setClip( px, py, tileW, tileH );
                graphics.drawImage( image, px - ax, py - ay, Graphics.TOP | Graphics.LEFT );
            }
        }

        clipped = false;

        return drawn;
    }

    /**
     * Returns forcedFacing when it is set, storing it in facing, and otherwise returns 1 without
     * touching facing.
     */
    public int resolveFacing()
    {
        if ( forcedFacing >= 0 )
        {
            return facing = forcedFacing;
        }

        return 1;
    }

    /**
     * Bounds come from the variant's header bytes, and facing 3 mirrors them: left -5 and right 7
     * become left -7 and right 5. A variant past the last frame prints an assertion message and
     * gives 0.
     */
    public int getLeft()
    {
        if ( variant >= frames.length )
        {
            System.out.println( new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString() );

            return 0;
        }

        return ( ( forcedFacing != -1 ? forcedFacing : facing ) == 3 ) ? -frames[ variant ][ 3 ] : frames[ variant ][ 1 ];
    }

    public int getTop()
    {
        if ( variant >= frames.length )
        {
            System.out.println( new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString() );

            return 0;
        }

        return frames[ variant ][ 2 ];
    }

    public int getRight()
    {
        if ( variant >= frames.length )
        {
            System.out.println( new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString() );

            return 0;
        }

        return ( ( forcedFacing != -1 ? forcedFacing : facing ) == 3 ) ? -frames[ variant ][ 1 ] : frames[ variant ][ 3 ];
    }

    public int getBottom()
    {
        if ( variant >= frames.length )
        {
            System.out.println( new StringBuffer().append( "ASSERT: spatne zvolena varianta " ).append( variant ).toString() );
            return 0;
        }

        // The header stores one past the bottom row.
        return frames[ variant ][ 4 ] - 1;
    }

    public static void initSprites( final int count )
    {
        sprites = new Sprite[ count];
    }

    /**
     * Shares the source's frames array, but frameData is shared only with the first user. The
     * registry entry's useCount is incremented and copied here, and from the second user on each
     * frameData row is cloned: on a fresh entry the first copy gets count 1 and the source's
     * arrays, the next gets count 2 and its own rows. Fields such as variant, facing and frameMask
     * are not copied.
     */
    public void copyFrom(final Sprite source)
    {
        spriteIndex = source.spriteIndex;

        if ( spriteIndex < 0 || spriteIndex >= sprites.length )
        {
            throw new IllegalArgumentException( new StringBuffer().append( "ERROR: sprite index " ).append( spriteIndex ).append( " nenalezen" ).toString() );
        }

        animStep = source.animStep;
        frames = source.frames;

        visible = source.visible;

        offsetX = source.offsetX;
        offsetY = source.offsetY;

        anchorX = source.anchorX;
        anchorY = source.anchorY;

        clipX = source.clipX;
        clipY = source.clipY;

        holdTime = source.holdTime;
        animTime = source.animTime;
        speed = source.speed;
        frameDelay = source.frameDelay;
        lifetime = source.lifetime;
        group = source.group;
        useCount = ++sprites[ spriteIndex].useCount;

        if ( useCount > 1 )
        {
            frameData = new short[ source.frameData.length][];

            for ( int idx = 0; idx < frameData.length; idx++ )
            {
                frameData[ idx] = new short[ source.frameData[ idx].length];

                System.arraycopy( source.frameData[ idx], 0, frameData[ idx], 0, frameData[ idx].length );
            }
        }
        else
        {
            frameData = source.frameData;
        }
    }

    /**
     * Clears the sheet images and all level markers for every tile the frames use, so
     * loadFrameImages will load them again. Images used by other sprites are cleared as well,
     * since the arrays are static. An image with two or more steps has two slots cleared per step,
     * at a stride of 1 or 2.
     */
    public void releaseImages()
    {
        for ( int frameIdx = 0; frameIdx < frames.length; frameIdx++ )
        {
            final byte[] frame = frames[ frameIdx ];

            for ( int pos = 5; pos < frame.length; )
            {
                pos += 2;

                final int tileOff = 5 * ( ( short ) ( ( ( ( short ) ( frame[ pos++ ] & 0xff ) ) << 8 ) ) | ( ( short ) ( frame[ pos++ ] & 0xff ) ) );
                final int imgIndex = toUnsigned( tileData[ tileOff + 4 ] );
                final short flags = imageFlags[ imgIndex];

                final int count = flags & 0x7f;

                if ( count < 2 )
                {
                    images[ imgIndex] = null;

                    if ( ( flags & 0x80 ) != 0 )
                    {
                        images[ imgIndex + 1 ] = null;
                    }
                }
                else
                {
                    int step = 1;

                    if ( ( flags & 0x80 ) != 0 )
                    {
                        step = 2;
                    }

                    for ( int k = 0; k < count; k++ )
                    {
                        images[ imgIndex + ( step * k ) ] = null;
                        images[ ( imgIndex + ( step * k ) ) + 1 ] = null;
                    }
                }

                imageFlags[ imgIndex] = 0;
            }
        }
    }

    /**
     * Maps a byte to 0..255; -1 becomes 255.
     */
    public static int toUnsigned(final byte value)
    {
        if ( value < 0 )
        {
            return value + 256;
        }

        return value;
    }
}
