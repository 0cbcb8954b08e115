/*
 * Checks each job of the mod end to end through ForageLua's static calls, on the set-up Host.start
 * gives: a hidden GL window, the first-person frame over tile (100, 100), and a depth texture at
 * distance 2 on the left half and 80 on the right. Tests flip shared static switches (View,
 * FreeCam, IrisPacks, the pack-fog setting) and put each back at the end, so the others find the
 * same start state.
 */
package garbenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Host;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.platform.IrisPacks;

/** One test a job of ../shared/jobs.md, through GarbeNorJ and the loader's patch as the host joins them. */
class JobsTest {
    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    static void searchFog(boolean enabled) throws Exception {
        // The 40 frames, each followed by Host's 20 ms sleep, give the eased fog time to settle on
        // its target before a test reads it.
        ForageLua.setSearchFog(enabled, 10, 3, 0.5, 0.3, 0, 1);
        Host.frames(40);
    }

    static float[] far() { return Host.pixel(3 * Host.W / 4, Host.H / 2); }

    @Test
    void j1LoadLinePrintsTheVersionThatVersionGives() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The finally restores the real stream even if main throws, and the whole trimmed output
        // is compared, so only the load line may be printed.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("[ViewpointForaging] " + ForageLua.version() + " loaded", printed.toString().trim());
        assertEquals(Main.VERSION, ForageLua.version());
    }

    @Test
    void j2CameraBridgeIsAvailableWithNoProblem() {
        assertTrue(ForageLua.available());
        assertEquals("", ForageLua.problem());
    }

    @Test
    void j3ViewStateFollowsTheSwitches() {
        View.thirdPerson = true;
        FreeCam.active = true;
        assertTrue(ForageLua.active() && ForageLua.thirdPerson() && ForageLua.freeCamera());
        View.enabled = false;
        View.thirdPerson = false;
        FreeCam.active = false;
        assertFalse(ForageLua.active() || ForageLua.thirdPerson() || ForageLua.freeCamera());
        View.enabled = true;
    }

    @Test
    void j4ProjectsAheadToTheCentreAndBehindFarOffScreen() {
        // A new frame number makes tick take a fresh snapshot rather than reuse the last one.
        Host.FRAME.number++;
        assertTrue(ForageLua.tick(0));
        // Node (100, 110) is ten tiles ahead, view z -10, and its lift equals the eye height, so
        // it lands on the screen centre at depth 10; relief is zero where x equals the origin's,
        // and the panini warp keeps the centre.
        assertTrue(ForageLua.project(0, 100, 110, 0, 1.7));
        assertEquals(Host.W / 2.0, ForageLua.x(), 0.01);
        assertEquals(Host.H / 2.0, ForageLua.y(), 0.01);
        assertEquals(10, ForageLua.depth(), 1e-3);
        assertTrue(ForageLua.inFront());
        assertEquals(Host.W, ForageLua.screenW());
        assertEquals(Host.H, ForageLua.screenH());

        // Node (100, 90) is view z +10, behind the camera: the call still succeeds but marks it
        // not in front and throws it far off screen.
        assertTrue(ForageLua.project(0, 100, 90, 0, 0));
        assertFalse(ForageLua.inFront());
        assertTrue(Math.abs(ForageLua.x()) + Math.abs(ForageLua.y()) > 10_000);
    }

    @Test
    void j5ShaderPackOnlyWhileTheViewIsOnAndAPackIsDrawn() {
        assertFalse(ForageLua.minecraftPack());
        IrisPacks.drawnPack = "pack";
        assertTrue(ForageLua.minecraftPack());
        View.enabled = false;
        assertFalse(ForageLua.minecraftPack());
        View.enabled = true;
        IrisPacks.drawnPack = null;
    }

    @Test
    void j6SearchFogClosesInAndReleasesTheScenesOwnValuesExactly() throws Exception {
        // With the fog layer off the search fog is written into the scene's fields, so the test
        // reads it there.
        ForageLua.setPackFog(false);
        Frame.Scene s = Host.FRAME.scene;
        float[] own = {s.fogStart, s.fogEnd, s.fogR, s.fogG, s.fogB, s.desaturation};
        searchFog(true);
        assertEquals(7.5f, s.fogStart, 1e-4f);
        assertEquals(13f, s.fogEnd, 1e-4f);
        assertTrue(s.fogR < own[2] && s.desaturation > own[5]);
        searchFog(false);
        assertArrayEquals(own, new float[] {s.fogStart, s.fogEnd, s.fogR, s.fogG, s.fogB, s.desaturation});
        ForageLua.setPackFog(true);
    }

    @Test
    void j7FogLayerFogsFarPixelsWhileTheSceneKeepsItsOwnFog() throws Exception {
        searchFog(true);
        // The left half at distance 2 keeps the clear colour; the right half at 80, past the
        // radius of 10, takes the layer's fog colour in full.
        assertArrayEquals(Host.CLEAR, Host.pixel(Host.W / 4, Host.H / 2), 0.01f);
        assertArrayEquals(new float[] {SearchFog.ownR, SearchFog.ownG, SearchFog.ownB}, far(), 0.01f);
        assertEquals(20f, Host.FRAME.scene.fogStart);
        assertEquals(0.6f, Host.FRAME.scene.fogR);
        searchFog(false);
    }

    @Test
    void j8FogLayerSwitchedOffQueuesNothing() throws Exception {
        ForageLua.setPackFog(false);
        searchFog(true);
        // With the layer off nothing is drawn, so even the far pixel stays clear while the scene
        // fog closes in below its own start of 20.
        assertArrayEquals(Host.CLEAR, far(), 0.01f);
        assertTrue(Host.FRAME.scene.fogStart < 20f);
        assertEquals("", ForageLua.packFogProblem());
        searchFog(false);
        ForageLua.setPackFog(true);
    }
}
