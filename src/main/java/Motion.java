// Coordinates are kept in fixed point with 8 fractional bits.
public class Motion implements GameView {
    public int x;
    public int y;
    /**
     * Targets are relative to originX/originY and are stored already shifted into fixed point.
     */
    public int targetX;
    public int targetY;
    public int originX;
    public int originY;
    /**
     * step() calls left in each axis's move; 0 means that axis is idle.
     */
    public int stepsX;
    public int stepsY;
    public boolean active = true;

    public void reset() {
        this.stepsY = 0;
        this.stepsX = 0;
        this.originY = 0;
        this.originX = 0;
        this.targetY = 0;
        this.targetX = 0;
        this.y = 0;
        this.x = 0;
        this.active = true;
    }

    /**
     * setX(3) stores 768; getX drops the 8 fractional bits again, flooring negative values.
     */
    public void setX(int v) {
        this.x = v << 8;
    }

    public void setY(int v) {
        this.y = v << 8;
    }

    public int getX() {
        return this.x >> 8;
    }

    public int getY() {
        return this.y >> 8;
    }

    /**
     * duration counts step() calls, and 0 jumps at once; destinations are taken relative to the
     * origin.
     */
    public void moveTo(int destX, int destY, int duration) {
        this.targetX = (destX - this.originX) << 8;
        this.targetY = (destY - this.originY) << 8;
        this.stepsY = duration;
        this.stepsX = duration;
        if (duration == 0) {
            this.x = this.targetX;
            this.y = this.targetY;
        }
    }

    public void moveYTo(int destY, int duration) {
        this.targetY = (destY - this.originY) << 8;
        this.stepsY = duration;
        if (duration == 0) {
            this.y = this.targetY;
        }
    }

    public void moveXTo(int destX, int duration) {
        this.targetX = (destX - this.originX) << 8;
        this.stepsX = duration;
        if (duration == 0) {
            this.x = this.targetX;
        }
    }

    /**
     * Each call moves by the remaining distance divided by the steps left, so the motion is even
     * and the last step lands exactly. For example, from 0 toward 1000 over 4 steps, x goes 333,
     * 666, 1000, then stays at 1000.
     */
    public void step() {
        if (this.stepsX > 0) {
            this.stepsX--;
            if (this.stepsX > 0) {
                this.x += (this.targetX - this.x) / this.stepsX;
            } else {
                this.x = this.targetX;
            }
        }
        if (this.stepsY > 0) {
            this.stepsY--;
            if (this.stepsY > 0) {
                this.y += (this.targetY - this.y) / this.stepsY;
            } else {
                this.y = this.targetY;
            }
        }
    }
}
