// Stand-in for the 3D view mod's shader pack mode: its pipeline, as the host sets it.
package viewpoint.render;

import org.joml.Matrix4f;

public class IrisMode {
    /** Null while no shader pack runs. */
    public static Pipeline pipeline;

    public static class Pipeline {
        public final WorldRenderer.Targets targets = new WorldRenderer.Targets();
        public final Uniforms uniforms = new Uniforms();
    }

    public static class Uniforms {
        public final Matrix4f projection = new Matrix4f();
    }
}
