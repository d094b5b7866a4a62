import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the single GameCanvas and runs its loop on a thread of its own. GameCanvas
 * reads instance and display, and ends the application through destroyApp(true).
 */
public class GloftASC2 extends MIDlet {

    static GloftASC2 instance;
    static Display display;
    private GameCanvas canvas;

    /**
     * The first call creates the canvas and starts its thread; later calls, after pauseApp, only
     * resume it.
     */
    protected void startApp() {
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.resumeDisplay();
        }
    }

    protected void pauseApp() {
        GameCanvas.releaseMusic();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.releaseMusic();
        notifyDestroyed();
    }
}
