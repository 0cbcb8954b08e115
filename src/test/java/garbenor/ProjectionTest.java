/*
 * Checks how ForageLua.project turns a world node into screen coordinates under ground relief,
 * panini warp, the free camera, per-frame snapshots and a zero screen. It needs no GL window, only
 * the frame from Host.view and player 0's screen size.
 */
package garbenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Host;
import viewpoint.input.FreeCam;
import zombie.iso.IsoCamera;

/** The rules the projection job rests on; the camera looks from (100, 100) toward +y at eye height. */
class ProjectionTest {
    static final double EYE = 1.7;

    @BeforeAll
    static void host() throws Exception {
        Host.load();
        Host.view();
        // Set by hand because Host.window, which would set them, is not called.
        IsoCamera.screenWidth[0] = Host.W;
        IsoCamera.screenHeight[0] = Host.H;
    }

    @BeforeEach
    void flatPinhole() {
        // Host.view sets relief 0.1 and panini 0.5; each test starts from a plain pinhole and
        // turns one on.
        Host.FRAME.reliefX = 0f;
        Host.FRAME.panini = 0;
    }

    /** Projects a node on the next frame; returns its screen x and y. */
    static double[] node(double x, double y, double lift) {
        // A new frame number so each call takes a fresh snapshot.
        Host.FRAME.number++;
        assertTrue(ForageLua.project(0, x, y, 0, lift));
        return new double[] {ForageLua.x(), ForageLua.y()};
    }

    @Test
    void reliefAtTheNodeRaisesIt() {
        double flat = node(95, 110, EYE)[1];
        Host.FRAME.reliefX = -0.2f; // one unit up at x = 95
        // Screen y grows downward, so the raised node sits over a pixel higher; the node at x =
        // 100 has no relief and stays centred.
        assertTrue(node(95, 110, EYE)[1] < flat - 1);
        assertEquals(Host.H / 2.0, node(100, 110, EYE)[1], 0.01);
    }

    @Test
    void paniniMovesAnOffAxisPointButNotTheCentre() {
        double pinhole = node(95, 110, EYE)[0];
        Host.FRAME.panini = 1;
        assertNotEquals(pinhole, node(95, 110, EYE)[0], 1);
        assertEquals(Host.W / 2.0, node(100, 110, EYE)[0], 0.01);
    }

    @Test
    void theFreeCamerasPlaceIsUsedOnlyWhileActive() {
        FreeCam.place.x = FreeCam.place.lookX = 3f;
        FreeCam.place.y = FreeCam.place.lookY = 1.7f;
        FreeCam.place.lookZ = -1f;
        assertEquals(Host.W / 2.0, node(100, 110, EYE)[0], 0.01);
        FreeCam.active = true;
        // The free camera sits 3 units along view +x looking straight ahead, so the node at view x
        // 0 falls left of centre.
        assertTrue(node(100, 110, EYE)[0] < Host.W / 2.0 - 10);
        FreeCam.active = false;
    }

    @Test
    void aSecondTickWithTheSameFrameNumberReusesTheSnapshot() {
        double centre = node(100, 110, EYE)[0];
        Host.FRAME.lookX = 1f;
        // Same frame number: the changed look point is ignored and the earlier x comes back.
        assertTrue(ForageLua.tick(0));
        assertTrue(ForageLua.project(0, 100, 110, 0, EYE));
        assertEquals(centre, ForageLua.x());
        assertNotEquals(centre, node(100, 110, EYE)[0], 10);
        Host.FRAME.lookX = 0f;
    }

    @Test
    void aZeroScreenSizeGivesFalse() {
        IsoCamera.screenWidth[0] = 0;
        Host.FRAME.number++;
        assertFalse(ForageLua.tick(0));
        assertFalse(ForageLua.project(0, 100, 110, 0, EYE));
        IsoCamera.screenWidth[0] = Host.W;
    }
}
