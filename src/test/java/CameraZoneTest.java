/*
 * Moves the player into level 0's locked room and checks four things: its zone becomes
 * GameCanvas.linkedActor, wall tiles appear at both ends, the camera stays inside the room, and
 * all of this is undone once the elite guard falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's locked room: zone uid 12 over x 600..795 with the elite guard uid 22 inside.
 */
public class CameraZoneTest {

    @Test
    public void enteringWallsTheRoomAndKeepsTheCameraInsideUntilItsEnemyFalls() throws Exception {
        Phone.playLevel0();
        assertEquals(0, GameCanvas.getTile(40, 5));
        GameCanvas.player.moveTo(650, 180);
        Phone.frames(2);
        assertSame(GameCanvas.findActorById(12), GameCanvas.linkedActor);
        for (int col : new int[] { 39, 40, 53, 54 }) {
            assertEquals("wall at column " + col, 20, GameCanvas.getTile(col, 5));
        }
        Phone.hold(Phone.LEFT, 80);
        // Holding left for 80 frames leaves the player against the left wall, at 615 + 7.
        assertEquals("the wall stops the player", 615 + 7, GameCanvas.player.posX);
        // The 176-pixel-wide view must lie wholly within x 599..795.
        assertTrue("camera inside: " + GameCanvas.cameraX, GameCanvas.cameraX >= 599 && GameCanvas.cameraX + 176 <= 795);

        Phone.defeat(22);
        assertEquals(null, GameCanvas.findActorById(22));
        Phone.frames(2);
        assertEquals(null, GameCanvas.linkedActor);
        assertEquals("tiles restored", 0, GameCanvas.getTile(40, 5));
        assertEquals(0, GameCanvas.getTile(54, 5));
    }
}
