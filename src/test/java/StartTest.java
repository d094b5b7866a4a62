/*
 * Follows a cold start frame by frame, recording each state change, to check that loading, splash
 * and title lead to the main menu. It then exits through the menu and checks that the MIDlet is
 * destroyed with its save record written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startsThroughLoadingSplashAndTitleToTheMainMenuThenExitsWithTheSaveWritten() throws Exception {
        Phone.boot();
        StringBuilder seen = new StringBuilder();
        // At most 260 frames are painted, stopping at state 18; only changes are recorded, so the
        // string lists the states in the order entered.
        for (int i = 0; i < 260 && GameCanvas.state != 18; i++) {
            int before = GameCanvas.state;
            Phone.frame();
            if (GameCanvas.state != before) {
                seen.append(GameCanvas.state).append(' ');
            }
        }
        assertEquals("1 26 18 ", seen.toString());
        assertEquals("New game", GameCanvas.getText(0, 1));

        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.state);
        assertEquals(1, Phone.menuEntry());

        Phone.menuTo(8);
        Phone.press(Phone.FIRE);
        assertEquals("the exit dialog opens on No", 1, GameCanvas.cursor);
        // The exit dialog starts on No, cursor 1, so up then fire picks the other answer and state
        // 11 follows.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(11, GameCanvas.state);

        long until = System.currentTimeMillis() + 5000;
        // The MIDlet is destroyed on another thread, so the test polls for up to five seconds
        // until the emulator's current MIDlet changes.
        while (MIDletBridge.getCurrentMIDlet() == GloftASC2.instance && System.currentTimeMillis() < until) {
            Phone.sleep(20);
        }
        assertNotSame("the MIDlet was destroyed", GloftASC2.instance, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("/assassin.sav", false);
        // One record of 512 bytes holds the whole save.
        assertTrue(store.getNumRecords() == 1 && store.getRecordSize(1) == 512);
    }
}
