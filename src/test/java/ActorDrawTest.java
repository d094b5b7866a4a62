import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * How actors are drawn: at the world position less the camera, 27 px down under the HUD band;
 * not at all with flag 0x80; and with the animation frozen while an overlay shows. The first
 * pick-up (uid 30 at x 60) is an 8x8 chip, colour 0xFFD020, standing on its bottom centre.
 */
public class ActorDrawTest {

    private static final int CHIP = 0xFFFFD020;

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Phone.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] | 0xFF000000;
    }

    @Test
    public void actorsAreDrawnUnderTheHudBandLessTheCameraHiddenWithFlag0x80AndFrozenUnderOverlays() throws Exception {
        Phone.playLevel0();
        Actor chip = GameCanvas.findActorById(30);
        Phone.frame();
        assertEquals(0, GameCanvas.cameraX);
        assertEquals("the camera stands low on the map", 17, GameCanvas.cameraY);
        int y = 180 - GameCanvas.cameraY + 27;
        assertEquals(CHIP, pixel(60, y - 1));
        assertEquals(CHIP, pixel(60, y - 8));
        assertFalse(CHIP == pixel(60, y - 9));

        chip.flags |= 0x80;
        Phone.frame();
        assertFalse("hidden", CHIP == pixel(60, y - 1));
        chip.flags &= ~0x80;

        // the first pick-up's hint is an overlay
        Phone.canvas.keyPressed(Phone.RIGHT);
        while (GameCanvas.state == 8) {
            Phone.frame();
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        Actor other = GameCanvas.findActorById(35);
        int stage = other.stage;
        int tick = other.substage;
        Phone.frames(20);
        assertEquals(21, GameCanvas.state);
        assertEquals(stage, other.stage);
        assertEquals(tick, other.substage);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(6);
        assertFalse("moves again in play", stage == other.stage && tick == other.substage);
    }
}
