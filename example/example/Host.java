package example;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

import garbenor.ForageLua;
import garbenor.Main;
import garbenor.Patch_AfterSnapshot;
import me.zed_0xff.zombie_buddy.Exposer;
import me.zed_0xff.zombie_buddy.Patch;
import viewpoint.FP;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.render.WorldRenderer;
import zombie.core.SpriteRenderer;
import zombie.iso.IsoCamera;

/**
 * The host example: does the part of the mod loader, the game, the 3D view mod and the game's Lua
 * UI, so that every job of the mod runs. The tests share its set-up.
 */
public final class Host {
    /**
     * Screen size in pixels, aspect 1.6. The viewport, the depth texture and player 0's screen all
     * use it.
     */
    public static final int W = 320, H = 200;
    /** The colour the game's scene is cleared to before the mod's fog layer draws over it. */
    public static final float[] CLEAR = {0.2f, 0.4f, 0.8f};
    /**
     * The single frame that the host and every test change in place. After view(), FP.frames holds
     * this same object.
     */
    public static final Frame FRAME = new Frame();

    private static Object cell;
    private static Method render, onExit;

    private Host() {}

    /** As the loader: starts the mod and reads its patch; returns the Lua name of GarbeNorJ. */
    public static String load() throws Exception {
        Main.main(new String[0]);
        // The patch names its target by strings. The class needs a public no-argument constructor
        // and the method a public no-argument form, or reflection throws here.
        Patch patch = Patch_AfterSnapshot.class.getAnnotation(Patch.class);
        Class<?> target = Class.forName(patch.className());
        cell = target.getConstructor().newInstance();
        render = target.getMethod(patch.methodName());
        // frames() calls the @OnExit method with a null target, so it has to be static. With
        // several marked, the last one getMethods lists wins; with none, onExit stays null.
        for (Method m : Patch_AfterSnapshot.class.getMethods()) {
            if (m.isAnnotationPresent(Patch.OnExit.class)) onExit = m;
        }
        // ForageLua has to carry @LuaClass, since getAnnotation gives null without it.
        return ForageLua.class.getAnnotation(Exposer.LuaClass.class).name();
    }

    /** As the game: a hidden window with a current GL context, and player 0's screen size. */
    public static void window() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW: no display");
        // The hint has to come before creation for the window to stay hidden.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(W, H, "host", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW: no GL window");
        GLFW.glfwMakeContextCurrent(window);
        // LWJGL can load GL functions only once the context is current, so GL calls before this
        // line fail.
        GL.createCapabilities();
        GL11.glViewport(0, 0, W, H);
        // Index 0 is player 0.
        IsoCamera.screenWidth[0] = W;
        IsoCamera.screenHeight[0] = H;
    }

    /**
     * As the 3D view mod: the view on, one first-person frame over world tile (100, 100) looking
     * toward +y, a relief, a panini strength, and the scene's own fog.
     */
    public static void view() {
        View.enabled = true;
        FRAME.eyeY = FRAME.camY = FRAME.lookY = 1.7f;
        FRAME.lookZ = -1f;
        FRAME.originX = FRAME.originY = 100f;
        FRAME.reliefX = 0.1f;
        FRAME.panini = 0.5;
        Frame.Scene s = FRAME.scene;
        s.fogStart = 20f;
        s.fogEnd = 60f;
        s.fogR = 0.6f;
        s.fogG = 0.7f;
        s.fogB = 0.5f;
        s.desaturation = 0.1f;
        FP.frames = new Frame[] {FRAME};
    }

    /**
     * As the 3D view mod's native path: a depth texture made with its projection, at view
     * distance {@code near} on the left half of the screen and {@code far} on the right.
     */
    public static void depth(float near, float far) {
        // Overwrites the shared native projection with the 60 degree, 1.6 aspect, 0.1 to 1000
        // perspective that WorldToScreen also uses, so these depths match projected ones.
        Matrix4f p = WorldRenderer.frame.jitteredProjection
                .setPerspective((float) Math.toRadians(60), (float) W / H, 0.1f, 1000f);
        FloatBuffer px = BufferUtils.createFloatBuffer(W * H);
        // Pixels are row-major, so i % W is the column: columns 0 to 159 get near and 160 to 319
        // get far.
        for (int i = 0; i < W * H; i++) px.put(depthOf(p, i % W < W / 2 ? near : far));
        // Rewinds to position 0 with limit W * H, so the upload reads every pixel.
        px.flip();
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Nearest filtering makes each sample give one of the two depths, never a blend at the
        // seam. The default minifying filter would also need mipmaps, which this texture lacks.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, W, H, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, px);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        WorldRenderer.targets.depth = tex;
    }

    private static float depthOf(Matrix4f p, float distance) {
        // Eye z is -distance and clip w is distance, and window depth maps NDC from [-1, 1] to [0,
        // 1]. With near 0.1 and far 1000, distance 2 gives about 0.9501 and 80 about 0.9989.
        float ndc = (p.m22() * -distance + p.m32()) / distance;
        return ndc * 0.5f + 0.5f;
    }

    /**
     * {@code count} game frames, each: the 3D view's next frame number, the scene cleared, the
     * cell render with the loader's patch, then the render thread's queue; a short sleep, as the
     * fog eases in real time.
     */
    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // A new number makes the mod take a fresh snapshot; with the same number it reuses the
            // last one.
            FRAME.number++;
            GL11.glClearColor(CLEAR[0], CLEAR[1], CLEAR[2], 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // As with the loader, the exit hook runs even when the patched method throws.
            try {
                render.invoke(cell);
            } finally {
                onExit.invoke(null);
            }
            // Draws what the patch queued, so pixel() reads the result only after this.
            SpriteRenderer.instance.render();
            // The fog eases by elapsed time, not by frame count, so 40 frames span at least 0.8 s.
            Thread.sleep(20);
        }
    }

    /** The colour drawn at pixel (x, y). */
    public static float[] pixel(int x, int y) {
        float[] rgb = new float[3];
        // GL counts y from the bottom row, and the read comes from the current read buffer.
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGB, GL11.GL_FLOAT, rgb);
        return rgb;
    }

    /** All the hosts' set-up, with near depths on the left and far ones on the right: returns the Lua name. */
    public static String start() throws Exception {
        // Order matters: depth() makes a texture, so it needs the context that window() makes
        // current.
        String lua = load();
        window();
        view();
        depth(2f, 80f);
        return lua;
    }

    public static void main(String[] args) throws Exception {
        String lua = start();

        System.out.println(lua + ".version() = " + ForageLua.version());
        System.out.println(lua + ".available() = " + ForageLua.available());
        System.out.println(lua + ".problem() = \"" + ForageLua.problem() + "\"");
        System.out.println(lua + ".active() = " + ForageLua.active());
        System.out.println(lua + ".thirdPerson() = " + ForageLua.thirdPerson());
        System.out.println(lua + ".freeCamera() = " + ForageLua.freeCamera());
        System.out.println(lua + ".minecraftPack() = " + ForageLua.minecraftPack());
        System.out.println(lua + ".packFogProblem() = \"" + ForageLua.packFogProblem() + "\"");

        System.out.println(lua + ".tick(0) = " + ForageLua.tick(0));
        node(lua, "ahead", 100, 110);
        node(lua, "side", 95, 110);
        node(lua, "behind", 100, 90);

        fog("scene fog, own values");
        ForageLua.setPackFog(false);
        ForageLua.setSearchFog(true, 10, 3, 0.5, 0.3, 0, 1);
        frames(40);
        fog("scene fog, search fog at full effect, no fog layer");

        ForageLua.setPackFog(true);
        frames(5);
        fog("scene fog while the fog layer draws");
        // A quarter across lies on the near (2) half, and three quarters across on the far (80)
        // half.
        float[] near = pixel(W / 4, H / 2), far = pixel(3 * W / 4, H / 2);
        System.out.printf("clear colour (%.2f, %.2f, %.2f)%n", CLEAR[0], CLEAR[1], CLEAR[2]);
        System.out.printf("near pixel (%.2f, %.2f, %.2f), far pixel (%.2f, %.2f, %.2f)%n",
                near[0], near[1], near[2], far[0], far[1], far[2]);

        ForageLua.setSearchFog(false, 10, 3, 0.5, 0.3, 0, 1);
        frames(40);
        fog("scene fog after release");
        System.out.println(lua + ".packFogProblem() = \"" + ForageLua.packFogProblem() + "\"");

        // The current context is the window made in window().
        GLFW.glfwDestroyWindow(GLFW.glfwGetCurrentContext());
        GLFW.glfwTerminate();
    }

    private static void node(String lua, String name, double x, double y) {
        boolean ok = ForageLua.project(0, x, y, 0, 0);
        System.out.printf("%s.project(0, %.0f, %.0f, 0, 0) = %s (%s): x %.1f, y %.1f, depth %.2f,"
                        + " inFront %s, screen %.0fx%.0f%n", lua, x, y, ok, name, ForageLua.x(),
                ForageLua.y(), ForageLua.depth(), ForageLua.inFront(), ForageLua.screenW(),
                ForageLua.screenH());
    }

    private static void fog(String what) {
        Frame.Scene s = FRAME.scene;
        System.out.printf("%s: start %.2f, end %.2f, colour (%.3f, %.3f, %.3f), desaturation %.3f%n",
                what, s.fogStart, s.fogEnd, s.fogR, s.fogG, s.fogB, s.desaturation);
    }
}
