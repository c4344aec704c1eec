/**
 * Public edge coordinates of a box plus a depth value.
 */
public class Box {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int depth;
}
