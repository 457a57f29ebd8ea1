/**
 * Holds a frame's origin, a count, parallel x and y short arrays and a byte payload, keeping the
 * references exactly as passed to the constructor.
 */
public class FrameData {

    public int originX;
    public int originY;
    public short[] pathX;
    public short[] pathY;
    public byte[] payload;
    public int count;

    public FrameData(int originX, int originY, int count, short[] pathX, short[] pathY, byte[] payload) {
        this.originX = originX;
        this.originY = originY;
        this.count = count;
        this.pathX = pathX;
        this.pathY = pathY;
        this.payload = payload;
    }
}
