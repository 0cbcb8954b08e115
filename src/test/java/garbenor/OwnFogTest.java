/*
 * Checks the own fog layer in a real GL context: matrix inversion, the choice between the shader
 * pack's depth and the native one, and that a draw hands back engine and GL state. The set-up
 * gives the two paths different depth, native near on the left and far on the right, pack near
 * everywhere, so the far pixel shows which path drew.
 */
package garbenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import example.Host;
import viewpoint.render.IrisMode;
import viewpoint.render.WorldRenderer;
import zombie.core.DefaultShader;
import zombie.core.SpriteRenderer;
import zombie.core.textures.Texture;

/** The rules the own fog layer rests on, drawn in a real GL context with the search fog full on. */
class OwnFogTest {
    @BeforeAll
    static void host() throws Exception {
        Host.start();
        // Kept because Host.depth overwrites WorldRenderer.targets.depth with the new texture's
        // name.
        int nativeDepth = WorldRenderer.targets.depth;
        Host.depth(2f, 2f);
        IrisMode.pipeline = new IrisMode.Pipeline();
        IrisMode.pipeline.targets.depth = WorldRenderer.targets.depth; // all near
        WorldRenderer.targets.depth = nativeDepth;
        // The pack path gets the same projection the depth values were made with.
        IrisMode.pipeline.uniforms.projection.set(WorldRenderer.frame.jitteredProjection);
        ForageLua.setSearchFog(true, 10, 3, 0.5, 0.3, 0, 1);
        Host.frames(40);
    }

    static float[] far() { return Host.pixel(3 * Host.W / 4, Host.H / 2); }

    @Test
    void invertGivesTheInverseAndRefusesASingularMatrix() {
        Matrix4f m = new Matrix4f().perspective(1f, 1.6f, 0.1f, 1000f).lookAt(1, 2, 3, 0, 1, -4, 0, 1, 0);
        float[] inv = new float[16];
        assertTrue(OwnFog.invert(m.get(new float[16]), inv));
        assertArrayEquals(new Matrix4f(m).invert().get(new float[16]), inv, 1e-3f);

        float[] out = {7f};
        // Scale 0 on y makes the matrix singular; the one-element array shows the output is left
        // untouched.
        assertFalse(OwnFog.invert(new Matrix4f().scale(1, 0, 1).get(new float[16]), out));
        assertArrayEquals(new float[] {7f}, out);
    }

    @Test
    void irisDrawnPicksThePackPathElseTheNativeOne() throws Exception {
        WorldRenderer.irisDrawn = true;
        Host.frames(1);
        // Pack path: all its depth is near, so the far pixel stays clear.
        assertArrayEquals(Host.CLEAR, far(), 0.01f);
        WorldRenderer.irisDrawn = false;
        Host.frames(1);
        assertArrayEquals(new float[] {SearchFog.ownR, SearchFog.ownG, SearchFog.ownB}, far(), 0.01f);
    }

    @Test
    void engineAndGlStateAreHandedBackAfterADraw() throws Exception {
        // Marker values that each must still hold after the frame.
        DefaultShader.isActive = true;
        Texture.lastTextureID = 77;
        SpriteRenderer.ringBuffer.restoreVbos = false;
        SpriteRenderer.ringBuffer.restoreBoundTextures = false;
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        Host.frames(1);
        assertTrue(DefaultShader.isActive);
        assertEquals(77, Texture.lastTextureID);
        assertEquals(0, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        assertEquals(GL13.GL_TEXTURE3, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
        assertTrue(SpriteRenderer.ringBuffer.restoreVbos && SpriteRenderer.ringBuffer.restoreBoundTextures);
        // Back to unit 0 for the other tests.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }
}
