// Stand-in for the 3D view mod's native renderer: its depth target and projection, as the host
// sets them.
package viewpoint.render;

import org.joml.Matrix4f;

public class WorldRenderer {
    public static Targets targets = new Targets();
    public static FrameState frame = new FrameState();
    public static boolean irisDrawn;

    public static class Targets {
        /** GL name of the depth texture. */
        public int depth;
    }

    public static class FrameState {
        public final Matrix4f jitteredProjection = new Matrix4f();
    }
}
