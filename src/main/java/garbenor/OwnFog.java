package garbenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import zombie.core.DefaultShader;
import zombie.core.ShaderHelper;
import zombie.core.SpriteRenderer;
import zombie.core.opengl.GLStateRenderThread;
import zombie.core.textures.Texture;
import zombie.core.textures.TextureDraw;

/**
 * Draws the foraging fog as one full-screen pass over Viewpoint's world frame.
 * The distance of each pixel is reconstructed from Viewpoint's depth buffer and
 * projection, taken by reflection from either its shader pack path
 * ({@code IrisMode}) or its native path ({@code WorldRenderer}).
 *
 * <p>If anything goes wrong the layer switches itself off for good and
 * Viewpoint's own fog is used instead.
 */
final class OwnFog extends TextureDraw.GenericDrawer {

    private static final OwnFog INSTANCE = new OwnFog();

    private static volatile boolean failed;
    private static volatile String failure;

    // ---- reflection into viewpoint.render.IrisMode ----------------------

    private static boolean resolved;
    private static Field pipelineField;
    private static Field targetsField;
    private static Field uniformsField;
    private static Field depthField;
    private static Field projectionField;
    private static Method matrixGet;

    /**
     * Native path: depth texture and projection are read from
     * {@code viewpoint.render.WorldRenderer}.
     */
    private static boolean resolvedNative;
    private static Field nativeTargets;
    private static Field nativeFrame;
    private static Field nativeDepth;
    private static Field nativeProj;

    /** Time of the last fog draw on the shader pack path. */
    static volatile long lastIrisDraw;
    /** Time of the last fog draw on the native path. */
    static volatile long lastNativeDraw;
    /**
     * 300 ms window: a pass counts as still drawing if its last fog draw happened less than this
     * long ago.
     */
    static final long DRAW_WINDOW_NS = 300_000_000L;

    static boolean drawing() {
        long now = System.nanoTime();
        // True if either path drew fog within the window.
        return now - lastIrisDraw < DRAW_WINDOW_NS
                || now - lastNativeDraw < DRAW_WINDOW_NS;
    }

    private static Field irisFlag;
    private static boolean triedIrisFlag;

    /**
     * Whether Viewpoint drew this frame through the shader pack path: taken from
     * {@code viewpoint.render.WorldRenderer#irisDrawn} when that field can be
     * read, otherwise from {@link Camera3D#minecraftPack()}.
     */
    private static boolean irisThisFrame() {
        // The field lookup is tried only once; a failed lookup leaves irisFlag null for good and
        // every later call falls back to the pack flag.
        if (!triedIrisFlag) {
            triedIrisFlag = true;
            try {
                irisFlag = open(Camera3D.findClass("viewpoint.render.WorldRenderer"), "irisDrawn");
            } catch (Throwable ignored) {
                irisFlag = null;
            }
        }
        if (irisFlag != null) {
            try {
                return irisFlag.getBoolean(null);
            } catch (Throwable ignored) {
                // Fall through to the pack.
            }
        }
        return Camera3D.minecraftPack();
    }

    private static int program;
    private static int vao;
    private static int uDepth, uInvProj, uRange, uColor, uPanini, uPanTan;

    private static final float[] proj = new float[16];
    private static final float[] inv = new float[16];

    private OwnFog() {
    }

    static boolean failed() {
        return failed;
    }

    static String failure() {
        return failure;
    }

    /** Switch for the fog layer; when off nothing is queued. */
    static volatile boolean enabled = true;

    /**
     * Queues the fog draw on the render thread, unless the layer is off, has
     * failed, or the fog is fully transparent.
     */
    static boolean queue() {
        if (failed || !enabled) return false;
        // A fog alpha at or below 0.001 would blend to nothing visible, so the draw is not queued
        // at all.
        if (SearchFog.ownAlpha <= 0.001f) return false;
        try {
            SpriteRenderer.instance.drawGeneric(INSTANCE);
            return true;
        } catch (Throwable t) {
            fail("queue", t);
            return false;
        }
    }

    /**
     * Failure is permanent: once set, queue and render return early and nothing resets the flag.
     */
    private static void fail(String stage, Throwable t) {
        failed = true;
        failure = stage + ": " + t;
        System.out.println("[ViewpointForaging] fog layer switched off, using Viewpoint's fog instead ("
                + failure + ")");
    }

    @Override
    public void render() {
        if (failed) return;
        final float alpha = SearchFog.ownAlpha;
        if (alpha <= 0.001f) return;

        // Depth texture and projection come from whichever path drew this frame:
        // shader pack from IrisMode, native from WorldRenderer.
        final boolean iris;
        final int depth;
        final Object projection;
        try {
            iris = irisThisFrame();
            if (iris) {
                // An unresolved pack path skips this frame without switching the layer off; only
                // exceptions do that.
                if (!resolve()) return;
                Object pipeline = pipelineField.get(null);
                if (pipeline == null) return; // no shader pack
                Object targets = targetsField.get(pipeline);
                Object uniforms = uniformsField.get(pipeline);
                if (targets == null || uniforms == null) return;
                depth = depthField.getInt(targets);
                projection = projectionField.get(uniforms);
            } else {
                if (!resolveNative()) return;
                Object t = nativeTargets.get(null);
                Object f = nativeFrame.get(null);
                if (t == null || f == null) return;
                depth = nativeDepth.getInt(t);
                projection = nativeProj.get(f);
            }
            // A depth texture name of zero or below, or a missing matrix, means no usable frame
            // yet; the frame is skipped, not failed.
            if (depth <= 0 || projection == null) return;
            matrixGet.invoke(projection, proj);
            // A singular projection cannot be unprojected, so the frame is skipped and the
            // previous inverse is never used.
            if (!invert(proj, inv)) return;
        } catch (Throwable t) {
            fail("reading Viewpoint's shader pack frame", t);
            return;
        }

        // Save the state the engine tracks itself, so it can be handed back.
        boolean defaultShaderActive = DefaultShader.isActive;
        // These engine-side caches are not covered by glPushAttrib, so they are saved by hand and
        // written back in finally.
        int lastTex = Texture.lastTextureID;
        int lastProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int lastVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int lastUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

        // Pushed before build so that a shader build failing inside the try still leaves the
        // matching pops in finally.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        // Sampler bound to unit 0 before the draw, restored in finally once it has been read.
        int sampler = -1;

        try {
            // The program is built lazily on the render thread with a current GL context; a failed
            // build already called fail, so it is not retried.
            if (program == 0 && !build()) return;

            // Full-screen overlay: no depth, culling, stencil or scissor, and the
            // destination alpha is left alone.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(false);
            // Alpha writes are masked so the framebuffer alpha the engine composites with is not
            // changed by the fog.
            GL11.glColorMask(true, true, true, false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            GL20.glUseProgram(program);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The sampler on unit 0 is read after the unit is made active and cleared so the depth
            // texture is sampled with its own parameters.
            sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            GL33.glBindSampler(0, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);

            GL20.glUniform1i(uDepth, 0);
            GL20.glUniformMatrix4fv(uInvProj, false, inv);
            GL20.glUniform2f(uRange, SearchFog.ownStart, SearchFog.ownEnd);
            // Panini parameters, so screen pixels are mapped back through
            // Viewpoint's warp before the depth is read; off when incomplete.
            float panini = Camera3D.paniniD;
            // Warp is used only when all three values are positive; a zero tangent would divide by
            // zero in toFrame.
            boolean hasPanini = panini > 0f && Camera3D.panTanXv > 0f && Camera3D.panTanYv > 0f;
            GL20.glUniform3f(uPanini, hasPanini ? panini : 0f,
                    Camera3D.panHalfXv, Camera3D.panHalfYv);
            GL20.glUniform2f(uPanTan,
                    hasPanini ? Camera3D.panTanXv : 1f, hasPanini ? Camera3D.panTanYv : 1f);
            GL20.glUniform4f(uColor, SearchFog.ownR, SearchFog.ownG, SearchFog.ownB,
                    Math.min(1f, alpha));

            GL30.glBindVertexArray(vao);
            // Three vertices from gl_VertexID make one triangle that covers the whole screen; no
            // vertex buffer is read.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            if (iris) lastIrisDraw = System.nanoTime();
            else lastNativeDraw = System.nanoTime();
        } catch (Throwable t) {
            fail("drawing", t);
        } finally {
            try {
                // VAO and sampler bindings are not restored by glPopAttrib, so they are set back
                // explicitly.
                GL30.glBindVertexArray(lastVao);
                if (sampler >= 0) GL33.glBindSampler(0, sampler);
            } catch (Throwable ignored) {
            }
            GL11.glPopAttrib();
            GL11.glPopClientAttrib();
            GL20.glUseProgram(lastProgram);
            // The engine's shader tracking no longer matches what is bound.
            ShaderHelper.forgetCurrentlyBound();

            DefaultShader.isActive = defaultShaderActive;
            Texture.lastTextureID = lastTex;
            // Restored after the pop so the engine's active unit ends as it was before the draw.
            GL13.glActiveTexture(lastUnit);
            // Make the sprite renderer rebind its buffers and textures.
            SpriteRenderer.ringBuffer.restoreVbos = true;
            SpriteRenderer.ringBuffer.restoreBoundTextures = true;

            GLStateRenderThread.restore();
        }
    }

    private static boolean resolve() throws Exception {
        // Resolution runs once; if it threw, the fields stay partly null and later calls return
        // false instead of retrying.
        if (resolved) return pipelineField != null;
        resolved = true;
        pipelineField = open(Camera3D.findClass("viewpoint.render.IrisMode"), "pipeline");
        Class<?> pipeline = pipelineField.getType();
        targetsField = open(pipeline, "targets");
        uniformsField = open(pipeline, "uniforms");
        depthField = open(targetsField.getType(), "depth");
        projectionField = open(uniformsField.getType(), "projection");
        // matrixGet is taken from the pack path's matrix type and reused by the native path, so
        // both are assumed to share a get(float[]) method.
        matrixGet = projectionField.getType().getMethod("get", float[].class);
        return true;
    }

    private static boolean resolveNative() throws Exception {
        if (resolvedNative) return nativeTargets != null;
        resolvedNative = true;
        Class<?> renderer = Camera3D.findClass("viewpoint.render.WorldRenderer");
        nativeTargets = open(renderer, "targets");
        nativeFrame = open(renderer, "frame");
        // Native fields use getField, so they must be public, unlike the holders opened with open.
        nativeDepth = nativeTargets.getType().getField("depth");
        nativeProj = nativeFrame.getType().getField("jitteredProjection");
        // Kept if already set by the pack path so one Method serves both matrix sources.
        if (matrixGet == null) matrixGet = nativeProj.getType().getMethod("get", float[].class);
        return true;
    }

    private static Field open(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static boolean build() {
        int vs = shader(GL20.GL_VERTEX_SHADER, VERT);
        int fs = shader(GL20.GL_FRAGMENT_SHADER, FRAG);
        if (vs == 0 || fs == 0) {
            // The shader that did compile is freed too; deleting zero is ignored.
            GL20.glDeleteShader(vs);
            GL20.glDeleteShader(fs);
            return false;
        }
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vs);
        GL20.glAttachShader(p, fs);
        GL20.glLinkProgram(p);
        // Deleting after linking only flags the shaders; they are freed once the program releases
        // them.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) {
            fail("linking the fog shader", new RuntimeException(GL20.glGetProgramInfoLog(p)));
            GL20.glDeleteProgram(p);
            return false;
        }
        uDepth = GL20.glGetUniformLocation(p, "uDepth");
        uInvProj = GL20.glGetUniformLocation(p, "uInvProj");
        uRange = GL20.glGetUniformLocation(p, "uRange");
        uColor = GL20.glGetUniformLocation(p, "uColor");
        uPanini = GL20.glGetUniformLocation(p, "uPanini");
        uPanTan = GL20.glGetUniformLocation(p, "uPanTan");
        // Attribute-less, but a core profile wants one bound for glDrawArrays.
        vao = GL30.glGenVertexArrays();
        program = p;
        return true;
    }

    private static int shader(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) {
            fail("compiling the fog shader", new RuntimeException(GL20.glGetShaderInfoLog(s)));
            GL20.glDeleteShader(s);
            return 0;
        }
        return s;
    }

    /**
     * Invert a column-major 4x4 by cofactor expansion. Returns false and leaves
     * {@code out} untouched when the matrix is singular.
     */
    static boolean invert(float[] m, float[] out) {
        float a0 = m[0];
        float a1 = m[1];
        float a2 = m[2];
        float a3 = m[3];
        float a4 = m[4];
        float a5 = m[5];
        float a6 = m[6];
        float a7 = m[7];
        float a8 = m[8];
        float a9 = m[9];
        float a10 = m[10];
        float a11 = m[11];
        float a12 = m[12];
        float a13 = m[13];
        float a14 = m[14];
        float a15 = m[15];

        float b00 = a0 * a5 - a1 * a4;
        float b01 = a0 * a6 - a2 * a4;
        float b02 = a0 * a7 - a3 * a4;
        float b03 = a1 * a6 - a2 * a5;
        float b04 = a1 * a7 - a3 * a5;
        float b05 = a2 * a7 - a3 * a6;
        float b06 = a8 * a13 - a9 * a12;
        float b07 = a8 * a14 - a10 * a12;
        float b08 = a8 * a15 - a11 * a12;
        float b09 = a9 * a14 - a10 * a13;
        float b10 = a9 * a15 - a11 * a13;
        float b11 = a10 * a15 - a11 * a14;

        float det = b00 * b11 - b01 * b10 + b02 * b09
                + b03 * b08 - b04 * b07 + b05 * b06;
        // Written as a negated greater-than so a NaN determinant is rejected too; the threshold
        // 1e-20 also catches near-singular matrices.
        if (!(Math.abs(det) > 1e-20f)) return false;
        // Each output is a cofactor times 1/det, using the 2x2 sub-determinants b00 to b11
        // computed above.
        float s = 1f / det;

        out[0] = (a5 * b11 - a6 * b10 + a7 * b09) * s;
        out[1] = (a2 * b10 - a1 * b11 - a3 * b09) * s;
        out[2] = (a13 * b05 - a14 * b04 + a15 * b03) * s;
        out[3] = (a10 * b04 - a9 * b05 - a11 * b03) * s;
        out[4] = (a6 * b08 - a4 * b11 - a7 * b07) * s;
        out[5] = (a0 * b11 - a2 * b08 + a3 * b07) * s;
        out[6] = (a14 * b02 - a12 * b05 - a15 * b01) * s;
        out[7] = (a8 * b05 - a10 * b02 + a11 * b01) * s;
        out[8] = (a4 * b10 - a5 * b08 + a7 * b06) * s;
        out[9] = (a1 * b08 - a0 * b10 - a3 * b06) * s;
        out[10] = (a12 * b04 - a13 * b02 + a15 * b00) * s;
        out[11] = (a9 * b02 - a8 * b04 - a11 * b00) * s;
        out[12] = (a5 * b07 - a4 * b09 - a6 * b06) * s;
        out[13] = (a0 * b09 - a1 * b07 + a2 * b06) * s;
        out[14] = (a13 * b01 - a12 * b03 - a14 * b00) * s;
        out[15] = (a8 * b03 - a9 * b01 + a10 * b00) * s;
        return true;
    }

    /**
     * gl_VertexID 0, 1, 2 gives p = (0,0), (2,0), (0,2); the triangle reaches NDC 3 so the clipped
     * part fills the screen and vUv runs 0 to 1 inside it.
     */
    private static final String VERT =
            "#version 330 core\n"
            + "out vec2 vUv;\n"
            + "void main() {\n"
            + "  vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));\n"
            + "  vUv = p;\n"
            + "  gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";

    // toFrame maps a screen position back through the panini warp to the
    // unwarped frame the depth buffer was rendered in.
    private static final String FRAG =
            "#version 330 core\n"
            + "in vec2 vUv;\n"
            + "uniform sampler2D uDepth;\n"
            + "uniform mat4 uInvProj;\n"
            + "uniform vec2 uRange;\n"
            + "uniform vec4 uColor;\n"
            + "uniform vec3 uPanini;\n"
            + "uniform vec2 uPanTan;\n"
            + "vec2 toFrame(vec2 s) {\n"
            + "  float d = uPanini.x;\n"
            + "  if (d <= 0.0) return s;\n"
            + "  vec2 P = s * uPanini.yz;\n"
            + "  float t = P.x / (d + 1.0); float t2 = t * t;\n"
            + "  float k = (sqrt(1.0 + t2 * (1.0 - d * d)) - t2 * d) / (1.0 + t2);\n"
            + "  float S = (d + k) / ((d + 1.0) * k);\n"
            + "  return P * S / uPanTan;\n"
            + "}\n"
            + "out vec4 fragColor;\n"
            + "void main() {\n"
            + "  vec2 f = toFrame(vUv * 2.0 - 1.0);\n"
            + "  vec2 uv = f * 0.5 + 0.5;\n"
            + "  ivec2 size = textureSize(uDepth, 0);\n"
            + "  ivec2 px = clamp(ivec2(uv * vec2(size)), ivec2(0), size - 1);\n"
            + "  float d = texelFetch(uDepth, px, 0).r;\n"
            + "  float dist = 1.0e6;\n"
            + "  if (d < 0.99999) {\n"
            + "    vec4 v = uInvProj * vec4(f, d * 2.0 - 1.0, 1.0);\n"
            + "    if (abs(v.w) > 1.0e-6) dist = length(v.xyz / v.w);\n"
            + "  }\n"
            + "  float fog = smoothstep(uRange.x, uRange.y, dist);\n"
            + "  fragColor = vec4(uColor.rgb, fog * uColor.a);\n"
            + "}\n";
}
