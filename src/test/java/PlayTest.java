/*
 * Checks level 0 movement: walking speed, the camera following, a wall that stops the player, a
 * jump higher than that wall that lands back on y 180, and steering right in mid-air to clear it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void holdingRightMovesPlayerAndCameraUpJumpsAndLandsAndAWallStops() throws Exception {
        Phone.playLevel0();
        Actor p = GameCanvas.player;
        assertEquals(30, p.posX);
        assertEquals(0, GameCanvas.cameraX);

        // Hold keeps right down for five frames, then paints one release frame; 30 + 5 * 4 gives x
        // 50.
        Phone.hold(Phone.RIGHT, 5);
        assertEquals("4 px a frame", 50, p.posX);
        assertEquals(180, p.posY);

        Phone.walk(Phone.RIGHT, 60);
        assertEquals("the wall at x 210 stops the body's right edge", 203, p.posX);
        assertTrue("the camera followed", GameCanvas.cameraX > 100);

        Phone.press(Phone.UP);
        int top = p.posY;
        assertTrue(top < 180);
        // The smallest posY over the next 20 frames is the jump's peak, since y grows downwards.
        for (int i = 0; i < 20; i++) {
            Phone.frame();
            top = Math.min(top, p.posY);
        }
        assertTrue("jumped higher than the 30-px wall: " + top, top < 150);
        assertEquals("landed on the ground", 180, p.posY);

        // over the wall: jump, then hold right while in the air
        Phone.canvas.keyPressed(Phone.UP);
        Phone.frame();
        Phone.canvas.keyReleased(Phone.UP);
        // Six frames let the jump rise before right is held, so the player is above the wall when
        // it moves over.
        Phone.frames(6);
        Phone.hold(Phone.RIGHT, 14);
        Phone.frames(10);
        assertTrue("passed the wall: " + p.posX, p.posX > 240);
        assertEquals(180, p.posY);
    }
}
