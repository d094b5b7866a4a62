/*
 * Puts furthest level 4, byte 8 set to 2 and a best of 321 into memory, then exits through text id
 * 8. Memory is wiped and the MIDlet restarted on the same record store. The test checks that
 * progress, characterIndex, unlock 16 and the best total all come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void progressCharacterUnlockFlagsAndBestScoresSurviveClosingAndRestarting() throws Exception {
        Phone.toMenu();
        GameCanvas.saveData[14] = 4;
        GameCanvas.saveData[8] = 2;
        // Offset 46 + 2 * 14 is character 2's level-0 best, the same layout ResultsTest reads.
        GameCanvas.writeShort(GameCanvas.saveData, 46 + 2 * 14, (short) 321);
        Phone.menuTo(45);
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.menuTo(8);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(11, GameCanvas.state);
        GloftASC2 first = GloftASC2.instance;

        // A new process starts with nothing in memory but the record store.
        java.util.Arrays.fill(GameCanvas.saveData, (byte) 0);
        // Restart waits for the old MIDlet to be destroyed and gives the new one the previous
        // record store, so only persisted data can return.
        Phone.restart();
        assertNotSame(first, GloftASC2.instance);
        Phone.toMenu();
        assertEquals(4, GameCanvas.saveData[14]);
        assertEquals("Continue is offered", 2, Phone.menu()[1]);
        assertEquals(2, GameCanvas.characterIndex);
        assertFalse(GameCanvas.isNotUnlocked(16));
        Phone.menuTo(5);
        // On the screen text id 5 opens, left is pressed once; the drawn text must then show Brick
        // and the stored 321.
        Phone.press(Phone.FIRE, Phone.LEFT);
        assertTrue(Phone.shown, Phone.shown.contains("|Brick|") && Phone.shown.contains("|Total|321|"));
    }
}
