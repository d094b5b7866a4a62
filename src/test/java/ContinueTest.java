/*
 * Plays level 0 to its end and continues from the menu into level 1, checking that energy, its
 * maximum and the score carry over.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void afterLevel0ContinueLoadsLevel1WithEnergyAndScoreCarriedOver() throws Exception {
        Phone.playLevel0();
        Phone.walk(Phone.RIGHT, 60);
        Phone.frames(10);
        GameCanvas.player.moveTo(GameCanvas.findActorById(20).posX, 180);
        Phone.frame();
        assertEquals(10, GameCanvas.pendingScore);
        assertEquals(80, GameCanvas.energyMax);
        // 44 starting energy, plus the 14 gained on the walk right, less the 8 that the touch of
        // guard 20 costs.
        assertEquals(44 + 14 - 8, GameCanvas.energy);

        GameCanvas.player.moveTo(850, 180);
        Phone.frames(2);
        Phone.pressUntil(Phone.FIRE, 15, 4);
        assertEquals(15, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);

        Phone.menuTo(2);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.state);
        assertEquals(1, GameCanvas.level);
        Phone.frames(70);
        Phone.press(Phone.FIRE);
        assertEquals(80, GameCanvas.energyMax);
        // 50 is the 44 + 14 − 8 left at the end of level 0.
        assertEquals(50, GameCanvas.energy);
        assertEquals(10, GameCanvas.score);
    }
}
