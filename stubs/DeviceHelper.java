import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the in-game promotion ("more games") service, which is outside code. It offers the
 * entry (option A), keeps the notice text and paints it on a plain screen that select or back
 * leave. Nothing is fetched or shown from elsewhere.
 */
final class DeviceHelper {

    private static MIDlet midlet;
    private static Display display;
    private static int width;
    private static int height;
    private static String notice = "";

    static void setup(MIDlet owner, Display shownOn, int screenWidth, int screenHeight) {
        midlet = owner;
        display = shownOn;
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isOptionA() {
        return true;
    }

    static boolean isOptionB() {
        return false;
    }

    static void showNotice(String text, int kind) {
        notice = text;
    }

    static void drawOverlay(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(notice, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * 26 is back and 25 select, as GameCanvas state 7 maps its keys; both leave the screen.
     */
    static boolean handleKey(int code) {
        return code == 26 || code == 25;
    }

    static void shutdown() {
    }
}
