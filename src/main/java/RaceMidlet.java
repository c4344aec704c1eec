/*
 * Creates one GameCanvas on the first start and shows it on each start; pausing stops the race's
 * music, and destroying cleans up the race and clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaceMidlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.race.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.race.cleanup();
        canvas.running = false;
    }
}
