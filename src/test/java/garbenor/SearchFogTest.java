/*
 * Checks how the search fog rewrites the scene's own fog fields with the fog layer off: closing
 * in, darkening, desaturating, fading out, adopting fog the scene changes itself, and the
 * third-person offset. Each test starts from Host.view's values and ends released.
 */
package garbenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Host;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.FreeCam;

/**
 * The rules the search fog rests on, with the fog layer off so the scene carries the effect.
 * Radius 10, feather 3 and darkness 0.5 stay the same throughout, so their eased values hold.
 */
class SearchFogTest {
    static final Frame.Scene S = Host.FRAME.scene;

    @BeforeAll
    static void host() throws Exception {
        Host.load();
        // A GL context is needed because Host.frames clears the screen each frame.
        Host.window();
        Host.view();
        ForageLua.setPackFog(false);
        ForageLua.setSearchFog(false, 10, 3, 0.5, 0.3, 0, 1);
        Host.frames(1);
    }

    /**
     * Resets the scene to start 20, end 60, colour (0.6, 0.7, 0.5), desaturation 0.1, and the
     * frame's camera.
     */
    @BeforeEach
    void ownFog() { Host.view(); }

    @AfterEach
    void release() throws Exception { fog(false, 0, 1); }

    static void fog(boolean enabled, int style, double strength) throws Exception {
        ForageLua.setSearchFog(enabled, 10, 3, 0.5, 0.3, style, strength);
        Host.frames(40);
    }

    static float[] scene() {
        return new float[] {S.fogStart, S.fogEnd, S.fogR, S.fogG, S.fogB, S.desaturation};
    }

    @Test
    void distancesCloseInButNeverPastTheScenesOwn() throws Exception {
        S.fogStart = 5f;
        fog(true, SearchFog.STYLE_DARK, 1);
        // The own start of 5 is already closer than the search fog's 7.5, so it stays; the end
        // still closes to 13.
        assertEquals(5f, S.fogStart);
        assertEquals(13f, S.fogEnd, 1e-4f);
    }

    @Test
    void darkDarkensTheColourAndMistKeepsIt() throws Exception {
        fog(true, SearchFog.STYLE_DARK, 1);
        // Dark style: each channel is 0.15 of the own colour (0.6, 0.7, 0.5).
        assertArrayEquals(new float[] {0.09f, 0.105f, 0.075f},
                new float[] {S.fogR, S.fogG, S.fogB}, 1e-4f);
        fog(true, SearchFog.STYLE_MIST, 1);
        // Mist keeps the own colour and sets the distances to 5.5 and 17.5.
        assertArrayEquals(new float[] {5.5f, 17.5f, 0.6f, 0.7f, 0.5f},
                new float[] {S.fogStart, S.fogEnd, S.fogR, S.fogG, S.fogB}, 1e-4f);
    }

    @Test
    void desaturationIsOnlyRaised() throws Exception {
        fog(true, SearchFog.STYLE_DARK, 1);
        assertEquals(0.3f, S.desaturation, 1e-4f);
        // A scene desaturation above the search fog's 0.3 is left alone.
        S.desaturation = 0.5f;
        Host.frames(5);
        assertEquals(0.5f, S.desaturation);
    }

    @Test
    void strengthZeroFadesOutToTheScenesOwnValues() throws Exception {
        float[] own = scene();
        fog(true, SearchFog.STYLE_DARK, 1);
        fog(true, SearchFog.STYLE_DARK, 0);
        assertArrayEquals(own, scene());
    }

    @Test
    void fogThatTheSceneChangesWhileOnBecomesTheNewOriginal() throws Exception {
        fog(true, SearchFog.STYLE_DARK, 1);
        // Values the scene sets while the fog is on; release gives these back, not Host.view's.
        float[] weather = {30f, 80f, 0.3f, 0.3f, 0.4f, 0.05f};
        S.fogStart = weather[0];
        S.fogEnd = weather[1];
        S.fogR = weather[2];
        S.fogG = weather[3];
        S.fogB = weather[4];
        S.desaturation = weather[5];
        Host.frames(5);
        fog(false, SearchFog.STYLE_DARK, 1);
        assertArrayEquals(weather, scene());
    }

    @Test
    void aThirdPersonCameraPushesTheFogOutButAFreeCameraDoesNot() throws Exception {
        View.thirdPerson = true;
        Host.FRAME.camZ = 4f;
        fog(true, SearchFog.STYLE_DARK, 1);
        // With the camera 4 units back along view z, the start moves out by those 4, from 7.5 to
        // 11.5.
        assertEquals(7.5f + 4f, S.fogStart, 0.02f);
        // While the free camera is active the offset is dropped.
        FreeCam.active = true;
        Host.frames(40);
        assertEquals(7.5f, S.fogStart, 0.02f);
        FreeCam.active = false;
        Host.FRAME.camZ = 0f;
        View.thirdPerson = false;
    }
}
