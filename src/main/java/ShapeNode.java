import javax.microedition.m3g.Group;

/**
 * Scene graph group carrying per-shape game state; id starts at 65535, the largest char value.
 */
public final class ShapeNode extends Group {
    public short location = 0;
    public byte level;
    public char id = 65535;
    public byte tier;
    public byte userData;
    public byte type;
    public long timestamp;
}
