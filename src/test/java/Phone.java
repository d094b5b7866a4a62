import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator does (headless, system class loader, in-memory record
 * store), then owns the frames: the canvas is taken off the display, so the game thread paints
 * nothing, and frame() paints GameCanvas once on an off-screen image. Key codes are the default
 * device's.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;
    static Image screen;
    /**
     * Application properties the MIDlet starts with, as a jar's manifest would give them.
     */
    static String jad = "src/test/resources/program.jad";

    /**
     * Starts the MIDlet once per test JVM and leaves GameCanvas at state 0, before its first frame.
     */
    static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "GloftASC2" });
        long until = System.currentTimeMillis() + 30000;
        while (GloftASC2.display == null || !(GloftASC2.display.getCurrent() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("the MIDlet did not show its canvas");
            }
            Thread.sleep(10);
        }
        canvas = (GameCanvas) GloftASC2.display.getCurrent();
        GloftASC2.display.setCurrent(new Form(""));
        while (canvas.isShown()) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // Shown again as far as the game knows, but only the tests paint it.
        canvas.showNotify();
        GameCanvas.state = 0;
        screen = Image.createImage(176, 220);
    }

    /**
     * Waits for the closed MIDlet to be destroyed, then starts it again; the phone keeps its
     * record store.
     */
    static void restart() throws Exception {
        org.microemu.RecordStoreManager store = ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).getRecordStoreManager();
        long until = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == GloftASC2.instance && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        canvas = null;
        GloftASC2.display = null;
        boot();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
    }

    /**
     * Boots and runs the start-up screens: loading, splash and title, up to the main menu.
     */
    static void toMenu() throws Exception {
        if (canvas != null && GameCanvas.state == 2) {
            return;
        }
        boot();
        frames(200);
        press(FIRE);
        frames(2);
    }

    /**
     * Paints one frame on the off-screen image, noting the text the font draws.
     */
    /**
     * New game with the first character from a fresh save: the story, level 0's loading, then
     * its opening cutscene skipped with the right soft key. Already playing level 0, the pause
     * menu's Restart level starts it afresh instead. Ends in gameplay.
     */
    static void playLevel0() throws Exception {
        if (canvas != null && GameCanvas.state == 8 && GameCanvas.level == 0) {
            press(SOFT_LEFT);
            menuTo(12);
            press(FIRE, UP, FIRE);
        } else {
            toMenu();
            press(FIRE, FIRE, SOFT_LEFT);
            frames(70);
            press(FIRE);
        }
        press(SOFT_RIGHT);
        if (GameCanvas.state != 8) {
            throw new IllegalStateException("not playing: state " + GameCanvas.state);
        }
    }

    /**
     * Starts level lvl (1 to 6) through Select level, with the save reaching it, and closes its
     * opening dialog. Ends in gameplay.
     */
    static void playLevel(int lvl) throws Exception {
        boot();
        GameCanvas.saveData[14] = (byte) lvl;
        GameCanvas.persistSave(true);
        toMenu();
        menuTo(3);
        press(FIRE);
        for (int i = 0; i < lvl; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(70);
        press(FIRE, SOFT_RIGHT);
        if (GameCanvas.state != 8 || GameCanvas.level != lvl) {
            throw new IllegalStateException("not playing level " + lvl + ": state " + GameCanvas.state);
        }
    }

    /**
     * Stands 20 px left of the actor with that uid, facing it, and strikes until it is gone (at
     * most four blows).
     */
    static void defeat(int uid) {
        GameCanvas.player.moveTo(GameCanvas.findActorById(uid).posX - 20, 180);
        press(RIGHT);
        for (int hit = 0; hit < 4 && GameCanvas.findActorById(uid) != null; hit++) {
            press(FIRE);
            frames(3);
        }
    }

    /**
     * Holds a key for the given number of frames, closing any message that opens on the way with
     * the right soft key and taking the key up again.
     */
    static void walk(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        for (int i = 0; i < count; i++) {
            frame();
            if (GameCanvas.state == 21) {
                canvas.keyReleased(keyCode);
                press(SOFT_RIGHT);
                canvas.keyPressed(keyCode);
            }
        }
        canvas.keyReleased(keyCode);
        frame();
    }

    static void frame() {
        Screen g = new Screen(screen.getGraphics());
        canvas.paint(g);
        shown = g.text.toString();
    }

    /**
     * Text runs the font drew during the last frame, each followed by '|'.
     */
    static String shown = "";

    /**
     * Passes drawing on to an image's Graphics and reads back the font's glyphs: each drawRegion
     * of a font cell image is a character; a character that does not follow the last one on the
     * same row starts a new run.
     */
    static final class Screen extends Graphics {
        final Graphics g;
        final StringBuilder text = new StringBuilder();
        int lastX = -1000;
        int lastY = -1000;

        Screen(Graphics g) {
            this.g = g;
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            g.drawRegion(img, sx, sy, w, h, t, x, y, a);
            Image[][] font = ((SpriteSheet) field("fontRenderer")).images;
            for (int m = 0; m < font.length; m++) {
                for (int c = 0; c < font[m].length; c++) {
                    if (font[m][c] == img) {
                        if (y != lastY || x < lastX || x > lastX + 8) {
                            text.append(text.length() > 0 ? "|" : "");
                        } else if (x > lastX) {
                            text.append(' ');
                        }
                        text.append((char) (c + 32));
                        // where the next character of the same word would start
                        lastX = x + w - 1;
                        lastY = y;
                        return;
                    }
                }
            }
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void clipRect(int x, int y, int w, int h) {
            g.clipRect(x, y, w, h);
        }

        public int getClipX() {
            return g.getClipX();
        }

        public int getClipY() {
            return g.getClipY();
        }

        public int getClipWidth() {
            return g.getClipWidth();
        }

        public int getClipHeight() {
            return g.getClipHeight();
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public int getColor() {
            return g.getColor();
        }

        public void translate(int x, int y) {
            g.translate(x, y);
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.fillRoundRect(x, y, w, h, aw, ah);
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.drawRoundRect(x, y, w, h, aw, ah);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawImage(Image img, int x, int y, int a) {
            g.drawImage(img, x, y, a);
        }

        public void drawString(String s, int x, int y, int a) {
            g.drawString(s, x, y, a);
            text.append(text.length() > 0 ? "|" : "").append(s);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * A press is collected between frames and seen during the frame after the next one, as
     * GameCanvas rotates its key buffers at the end of each paint; one more frame shows what it
     * did.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /**
     * Holds a key down for the given number of frames, then lets it go.
     */
    static void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
        frame();
    }

    /**
     * Presses the key until state reaches the wanted value, at most the given number of times.
     */
    static void pressUntil(int keyCode, int wantedState, int times) {
        for (int i = 0; i < times && GameCanvas.state != wantedState; i++) {
            press(keyCode);
        }
    }

    /**
     * Moves the cursor of the menu shown onto the entry whose text id is given.
     */
    static void menuTo(int textId) {
        for (int i = 0; i < 12 && menuEntry() != textId; i++) {
            press(DOWN);
        }
    }

    /**
     * The text id under the cursor of the menu shown now.
     */
    static int menuEntry() {
        return menu()[GameCanvas.cursor];
    }

    static int[] menu() {
        // the pause menu is menu 1 whatever menuMode holds
        return ((int[][]) field("menuOptions"))[GameCanvas.state == 14 ? 1 : ((Integer) field("menuMode")).intValue()];
    }

    /**
     * Reads one of GameCanvas's private statics, for asserting on what the game did.
     */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
