import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    // Each frame uses 4 bytes:
    // w: 8 bits
    // h: 8 bits
    // x: 8 bits (x position in image)
    // y: 8 bits (y position in image)
   
    public short flags = 0x0;
    public Image image;
    /**
     * For example, 0x10200408 is a 16x32 frame at (4, 8) in the image. Each field ranges from 0 to
     * 255.
     */
    public int[] frameData;
   
    public void drawFrame(Graphics g, int x, int y, int frame) {
        final int data = frameData[frame];
        final int w = (data >> 24) & 0xFF, h = (data >> 16) & 0xFF, anchorX = (data >> 8) & 0xFF, anchorY = (data) & 0xFF;
        final int imageX = x - anchorX, imageY = y - anchorY;
       
        // Clip to the frame, then draw the whole image shifted so the frame's corner lands at (x,
        // y). 20 is TOP|LEFT, and the clip stays set after return.
        g.setClip(x, y, w, h);
        g.drawImage(image, imageX, imageY, 20);
    }
   
    public void drawFrameClipped(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH, int frame) {
        final int data = frameData[frame];
        int w = (data >> 24) & 0xFF, h = (data >> 16) & 0xFF;                                   // Width and height
        final int anchorX = (data >> 8) & 0xFF, anchorY = (data) & 0xFF;        // Frame position in image
        int imageX, imageY;                                                                                     // Source position after offsets

        // Apply clipping offsets
        w -= clipX;
        // clipX and clipY trim the frame's left and top, and clipW and clipH then cap its size.
        // Width 20, clipX 5 and clipW 10 draw source columns 5 to 14.
        h -= clipY;
        imageX = anchorX + clipX;
        imageY = anchorY + clipY;
       
        // Limit to clipping area if applicable
        if (clipW < w)
            w = clipW;
        if (clipH < h)
            h = clipH;
       
        g.setClip(x, y, w, h);
        g.drawImage(image, x - imageX, y - imageY, 20);
    }
   
    public final int getFrameWidth(int frame) {
        return (frameData[frame] >> 24) & 0xFF;
    }
   
    public final int getFrameHeight(int frame) {
        return (frameData[frame] >> 16) & 0xFF;
    }
}
