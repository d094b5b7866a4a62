/*
 * Finishes level 0 with one enemy defeated and checks the stats and total on the results screen.
 * It then checks that the left soft key saves the best total and the furthest level, and starts
 * loading level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {

    /**
     * Best totals are little-endian shorts from offset 46, 14 bytes per character and 2 per level;
     * character 0, level 0 reads bytes 46 and 47.
     */
    private static short best(int character, int level) {
        byte[] s = GameCanvas.saveData;
        int at = 46 + character * 14 + level * 2;
        return (short) ((s[at] & 0xFF) | (s[at + 1] & 0xFF) << 8);
    }

    @Test
    public void theExitDialogLeadsToTheResultsWhoseTotalIsSavedAndLeftSoftLoadsTheNextLevel() throws Exception {
        Phone.playLevel0();
        Phone.walk(Phone.RIGHT, 60);
        Phone.defeat(20);
        assertEquals(1, GameCanvas.statCounters[0]);

        // x 850 reaches the exit, whose dialog opens state 21 and needs two fire presses before
        // state 15, the results.
        GameCanvas.player.moveTo(850, 180);
        Phone.frame();
        assertEquals(21, GameCanvas.state);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("The gate is open."));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shown, Phone.shown.contains("Good work."));
        Phone.press(Phone.FIRE);
        assertEquals(15, GameCanvas.state);
        Phone.frame();
        // The spotted count is read back rather than fixed, since it depends on how the run went.
        int spotted = GameCanvas.statCounters[3];
        // base 200 + 1 kill * 50 + 10 points * 50 + under 180 s 150 + level bonus 200
        assertTrue(Phone.shown, Phone.shown.contains("|Time|1|0|10|" + spotted + "|0'"));
        assertTrue(Phone.shown, Phone.shown.contains("|Total|1100|"));

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1100, best(0, 0));
        assertEquals("the furthest level", 1, GameCanvas.saveData[14]);
        // Wiping memory and calling persistSave(false) shows the total came back from the record
        // store, not from the array already in memory.
        java.util.Arrays.fill(GameCanvas.saveData, (byte) 0);
        GameCanvas.persistSave(false);
        assertEquals("written to the record store", 1100, best(0, 0));
        assertEquals(9, GameCanvas.state);
        assertEquals(1, GameCanvas.level);
    }
}
