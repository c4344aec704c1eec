/**
 * Public position, size and frame index, with no behaviour of its own.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameIndex;
}
