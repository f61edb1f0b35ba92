import javax.microedition.m3g.Group;

/**
 * Scene graph group carrying per-shape game state; symbol starts at 65535, the largest char value.
 */
public final class ShapeNode extends Group {
    public short hitPoints = 0;
    public byte level;
    public char symbol = 65535;
    public byte speed;
    public byte direction;
    public byte state;
    public long timestamp;
}
