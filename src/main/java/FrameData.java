public class FrameData {

    public int originX;
    public int originY;
    public short[] vertexIndices;
    public short[] edgeIndices;
    public byte[] payload;
    public int count;

    public FrameData(int originX, int originY, int count, short[] vertexIndices, short[] edgeIndices, byte[] payload) {
        this.originX = originX;
        this.originY = originY;
        this.count = count;
        this.vertexIndices = vertexIndices;
        this.edgeIndices = edgeIndices;
        this.payload = payload;
    }
}
