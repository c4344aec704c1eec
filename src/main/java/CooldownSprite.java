/*
 * Draws a marker for an object on the 16-pixel tile grid, moved into screen space by the game
 * camera. An off-screen object gets its marker pinned to the nearest edge, using the frame four
 * places after frameBase. The frame is then kept fully on screen, between a top band and a bottom
 * band. In race sub-state 2, while the first kart is not racing, a ring driven by the shared
 * hudCounter is drawn behind the marker.
 */
import javax.microedition.lcdui.Graphics;

public class CooldownSprite
{
    public int frameBase;
    public int tileColumn;
    public int tileRow;
    public GameCanvas game;
    public int kind;
    public boolean visible;
    
    public CooldownSprite(int kind, int frameBase, int tileColumn, int tileRow, GameCanvas game) {
        this.kind = kind;
        this.frameBase = frameBase;
        this.tileColumn = tileColumn;
        this.tileRow = tileRow;
        this.visible = true;
        this.game = game;
    }
   
    public void paint(Graphics g) {
        // Nothing is drawn at all in race sub-state 3.
        if(game.race.subState == 3) {
            return;
        }
        int indicatorSize = 0;
        // Tile to pixel, for example column 5 with cameraX 40 gives 80 - 40 = 40.
        int drawX = this.tileColumn * 16 - game.cameraX;
        int drawY = this.tileRow * 16 - game.cameraY;
        boolean hCentered = true;
        boolean vCentered = true;
        
        // Pinning to an edge clears the centred flag for that axis, which later selects the edge
        // frame.
        if(drawX < 0) {
            drawX = 0;
            hCentered = false;
        } else if(drawX > game.race.screenWidth) {
            drawX = game.race.screenWidth;
            hCentered = false;
        }
        
        if(drawY < 0) {
            drawY = 0;
            vCentered = false;
        }
        else if(drawY > game.race.screenHeight) {
            drawY = game.race.screenHeight;
            vCentered = false;
        }
        
        int frameOffset = 0;
        if(!hCentered || !vCentered) {
            frameOffset += 4;
        }
        // Subtracting half the frame size centres the frame on the object's point or on the pinned
        // edge.
        drawX -= game.frames.getFrameWidth(frameOffset + this.frameBase) >> 1;
        drawY -= game.frames.getFrameHeight(frameOffset + this.frameBase) >> 1;
        
        // A second clamp keeps the whole frame visible, so screenWidth 176 with a 20-pixel frame
        // caps drawX at 156.
        if(drawX < 0) {
            drawX = 0;
        } else if(drawX + game.frames.getFrameWidth(frameOffset + this.frameBase) > game.race.screenWidth) {
            drawX = game.race.screenWidth - game.frames.getFrameWidth(frameOffset + this.frameBase);
        }
        
        // The top limit is the height of frame 8 and the bottom limit is the height of label frame
        // 0, so the marker stays clear of both bands.
        if(drawY < game.frames.getFrameHeight(8)) {
            drawY = game.frames.getFrameHeight(8);
        } else if(drawY + game.frames.getFrameHeight(frameOffset + this.frameBase) > game.race.screenHeight - game.labelFrames.getFrameHeight(0)) {
            drawY = game.race.screenHeight - game.frames.getFrameHeight(frameOffset + this.frameBase) - game.labelFrames.getFrameHeight(0);
        }
        
        // Draw a progress ring around the marker
        if(!game.race.karts[0].racing && game.race.subState == 2) {
            
            // This writes the clamp back into the shared counter itself, so it stays at or below a
            // full turn.
            if(game.race.hudCounter > 360) {
                game.race.hudCounter = 360;
            }
            indicatorSize = 56;
            g.setColor(0xEE6600);
            g.fillArc(drawX + (game.frames.getFrameWidth(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), drawY + (game.frames.getFrameHeight(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), indicatorSize, indicatorSize, 0, 360);
            indicatorSize = 56 - 2;
            g.setColor(0x870000);
            // The dark red sector starts at 360 and sweeps 360 - hudCounter degrees, so it shrinks
            // as the counter grows: 90 leaves 270 degrees and 360 leaves none.
            g.fillArc(drawX + (game.frames.getFrameWidth(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), drawY + (game.frames.getFrameHeight(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), indicatorSize, indicatorSize, 360, 360 - game.race.hudCounter);
            // The black 44 and white 42 discs cover the middle, so only the band between diameters
            // 44 and 56 shows the orange and red progress.
            indicatorSize = 56 - 12;
            g.setColor(0x000000);
            g.fillArc(drawX + (game.frames.getFrameWidth(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), drawY + (game.frames.getFrameHeight(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), indicatorSize, indicatorSize, 0, 360);
            indicatorSize = 56 - 14;
            g.setColor(0xFFFFFF);
            g.fillArc(drawX + (game.frames.getFrameWidth(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), drawY + (game.frames.getFrameHeight(frameOffset + this.frameBase) >> 1) - (indicatorSize >> 1), indicatorSize, indicatorSize, 0, 360);
        }
        
        // The marker is drawn last so it sits on top of the ring.
        game.frames.drawFrame(g, drawX, drawY, frameOffset + this.frameBase);
        
    }
}
