/*
 * Animates a horizontal strip image or a Sprite by keeping a current frame index inside a min–max
 * range and stepping it forward or back under a boundary mode. Frame size comes from the image
 * width divided by the frame count, or from the sprite's bounds once setSprite is called, and
 * radius is half the frame width. Drawing places the frame relative to the anchor point, and the
 * proximity tests compare squared distance to position against a squared radius.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

    public Image image;
    public Sprite sprite;
    public int index;
    public int minIndex;
    public int maxIndex;
    public byte facingFlags;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    /**
     * 0 stops the index at the end it passed, 1 jumps it to the opposite end, 2 reverses step and
     * bounces back inside the range.
     */
    public int mode;
    public int radius;
    public int reservedCount;
    public int entityKind;
    public int weakness;
    public Motion position;
    public int step;

    public SpriteAnimator() {
    }

    /**
     * Integer division sizes each frame, so a 96-pixel-wide strip of 4 frames gives frameWidth 24
     * and radius 12.
     */
    public SpriteAnimator(short imageId, int frameCount, int mode) {
        position = new Motion();
        image = GameDisplay.loadImage(imageId);
        this.frameCount = frameCount;
        frameWidth = image.getWidth() / frameCount;
        frameHeight = image.getHeight();
        setRange(0, frameCount - 1);
        this.mode = mode;
        position = new Motion();
        radius = frameWidth >> 1;
        step = 1;
    }

    public SpriteAnimator(Image image, int frameCount, int mode) {
        position = new Motion();
        setImage(image, frameCount, mode);
    }

    /**
     * With a null image, frameWidth and frameHeight keep their previous values, while the range,
     * mode, radius and step are still reset.
     */
    public void setImage(Image image, int frameCount, int mode) {
        this.image = image;
        this.frameCount = frameCount;
        if (image != null) {
            frameWidth = this.image.getWidth() / frameCount;
            frameHeight = this.image.getHeight();
        }
        setRange(0, frameCount - 1);
        this.mode = mode;
        radius = frameWidth >> 1;
        step = 1;
    }

    /**
     * Subtracts the same half height that draw uses for VCENTER, so the result is the painted
     * frame's top edge.
     */
    public int getTop() {
        return position.getY() - (frameHeight >> 1);
    }

    public void updatePosition() {
        position.step();
    }

    public void setSprite(Sprite sprite, int flags) {
        if (sprite != null) {
            // Variant is reset to 0 so the bounds read below come from that variant.
            sprite.variant = 0;
            frameWidth = sprite.getRight() - sprite.getLeft();
            frameHeight = sprite.getBottom() - sprite.getTop();
            radius = frameWidth >> 1;
        }
        facingFlags = (byte) flags;
        this.sprite = sprite;
    }

    public void paint(Graphics graphics) {
        drawCurrent(graphics, position.getX(), position.getY(), Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawCurrent(Graphics graphics, int x, int y, int anchor) {
        draw(graphics, x, y, index, anchor);
    }

    /**
     * The clip is saved first and restored at the end, because the strip path narrows it to one
     * frame. RIGHT wins over HCENTER and BOTTOM over VCENTER, so x 100 with frameWidth 24 and
     * HCENTER starts at 88.
     */
    public void draw(Graphics graphics, int x, int y, int frame, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight >> 1;
        }
        if (sprite != null) {
            sprite.variant = frame;
            // Bit 1 draws with facing 1 at x, and bit 2 draws with facing 3 one frame width to the
            // right. Setting both bits draws both, and setting neither draws nothing.
            if ((facingFlags & 1) != 0) {
                sprite.forcedFacing = 1;
                sprite.draw(graphics, x, y);
            }
            if ((facingFlags & 2) != 0) {
                sprite.forcedFacing = 3;
                sprite.draw(graphics, x + frameWidth, y);
            }
        } else {
            graphics.setClip(x, y, frameWidth, frameHeight);
            // Shifting the strip left by frame widths aligns the wanted frame with the clip, so
            // frame 2 at x 88 draws the image at 40.
            graphics.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void retreat() {
        index -= step;
        // Modes other than 0–2 leave an out-of-range index unchanged.
        if (index < minIndex || index > maxIndex) {
            switch (mode) {
                case 0:
                    index = minIndex;
                    break;

                case 1:
                    index = maxIndex;
                    break;

                case 2:
                    step = -step;
                    // Bounces back, so range 0..3, index 0, step 1 gives -1, then step -1 and
                    // index 1.
                    index -= step << 1;
                    break;
            }
        }
    }

    public void advance() {
        index += step;
        if (index < minIndex || index > maxIndex) {
            switch (mode) {
                case 0:
                    index = maxIndex;
                    break;

                case 1:
                    index = minIndex;
                    break;

                case 2:
                    step = -step;
                    // Range 0..3, index 3, step 1 gives 4, then step -1 and index 2.
                    index += step << 1;
                    break;
            }
        }
    }

    public void setRange(int min, int max) {
        minIndex = min;
        maxIndex = max;
        // Clamps the current index into the new range so the next draw uses a valid frame.
        if (index < min) {
            index = min;
        } else if (index > max) {
            index = max;
        }
    }

    public boolean isWithin(int x, int y, int r) {
        int dx = position.getX() - x;
        int dy = position.getY() - y;
        // Strict comparison, so a point exactly r away counts as outside.
        if (dx * dx + dy * dy < r * r) {
            return true;
        }
        return false;
    }

    public boolean isNear(int x, int y) {
        return isWithinRadius(x, y, false);
    }

    public boolean isWithinRadius(int x, int y, boolean flag) {
        int dx = position.getX() - x;
        int dy = position.getY() - y;
        if (dx * dx + dy * dy < radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Tests the horizontal distance only, so any vertical offset still counts as aligned.
     */
    public boolean isAlignedX(int x) {
        if (Math.abs(x - position.getX()) < radius) {
            return true;
        }
        return false;
    }
}
