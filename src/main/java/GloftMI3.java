/*
 * Runs the game as a MIDlet: the first start creates the canvas, shows it and runs it on a new
 * thread, while later starts reshow that same canvas and resume it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMI3 extends MIDlet {

    public static GloftMI3 instance;
    public static GameCanvas gameCanvas;
    public static Display display;

    public GloftMI3() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            // Runs only on the first start, because gameCanvas stays non-null afterwards, so later
            // starts never launch a second thread.
            new Thread(gameCanvas).start();
        } else {
            // Returning from a pause: show the existing canvas again
            display.setCurrent(gameCanvas);
            gameCanvas.resume();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Release happens before notifyDestroyed, which tells the platform that the MIDlet has
        // finished.
        GameCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
