/*
 * Tries each pause-menu entry in turn from level 0 gameplay, finding entries by text id. Resume
 * keeps the player where it was, and Restart asks first, then puts the player back at x 30. Sound
 * clears musicOn, Help returns to the pause menu, and Quit reaches the main menu with no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /**
     * The menu must still be open when menuTo runs, because Phone.menu reads menu 1 only while the
     * state is 14.
     */
    private static void choose(int entry) {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(14, GameCanvas.state);
        Phone.menuTo(entry);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void resumeRestartSoundHelpAndQuitFromThePauseMenu() throws Exception {
        Phone.playLevel0();
        Phone.walk(Phone.RIGHT, 10);
        int x = GameCanvas.player.posX;

        choose(11);
        assertEquals("resume", 8, GameCanvas.state);
        assertEquals(x, GameCanvas.player.posX);

        // The first fire only opens a confirm dialog; the right soft key cancels back to the pause
        // menu, and the second try moves up before firing to confirm.
        choose(12);
        assertTrue("asks first", (Boolean) Phone.field("dialogOpen"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, GameCanvas.state);
        Phone.menuTo(12);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("restarted", 8, GameCanvas.state);
        assertEquals(30, GameCanvas.player.posX);
        // As in playLevel0 after its own restart, the right soft key closes what the fresh level
        // opens with, so choose can open the pause menu again.
        Phone.press(Phone.SOFT_RIGHT);

        choose(23);
        assertFalse((Boolean) Phone.field("musicOn"));
        assertTrue(Phone.shown, Phone.shown.contains("Sound: Off"));
        // The pause menu stays open after the sound toggle, so the cursor goes straight to help,
        // text id 6, whose screen is state 5.
        Phone.menuTo(6);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("help goes back to the pause", 14, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, GameCanvas.state);

        // Quit also asks: up then fire confirms, state 2 is the main menu and the player is
        // released to null.
        choose(0);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("quit level", 2, GameCanvas.state);
        assertEquals(null, GameCanvas.player);
    }
}
