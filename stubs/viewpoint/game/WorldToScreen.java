// Stand-in for the 3D view mod's world-to-screen helper: a perspective camera over a frame, with
// the frame's ground relief and panini warp.
package viewpoint.game;

import org.joml.Matrix4f;

import viewpoint.core.Frame;
import viewpoint.input.FreeCam;

public class WorldToScreen {
    static final float FOV_Y = (float) Math.toRadians(60);

    public final Matrix4f viewProjection = new Matrix4f();
    public float originX, originY, originZ;
    /** The camera eye. */
    public final float[] eye = new float[3];
    public final Lift lift = new Lift();
    public final Panini panini = new Panini();

    /** Takes the place's camera while one is passed, else the frame's. */
    public void set(Frame frame, FreeCam.Place place, float width, float height) {
        eye[0] = place != null ? place.x : frame.camX;
        eye[1] = place != null ? place.y : frame.camY;
        eye[2] = place != null ? place.z : frame.camZ;
        viewProjection.setPerspective(FOV_Y, width / height, 0.1f, 1000f).lookAt(
                eye[0], eye[1], eye[2],
                place != null ? place.lookX : frame.lookX,
                place != null ? place.lookY : frame.lookY,
                place != null ? place.lookZ : frame.lookZ,
                0f, 1f, 0f);
        originX = frame.originX;
        originY = frame.originY;
        originZ = frame.originZ;
        lift.frame = frame;
        panini.set(frame.panini, Math.tan(FOV_Y / 2) * width / height, Math.tan(FOV_Y / 2));
    }

    public static class Lift {
        Frame frame;

        /** The relief at world node (sx, sy). */
        public float scene(double sx, double sy) {
            return (float) (frame.reliefX * (sx - frame.originX) + frame.reliefY * (sy - frame.originY));
        }
    }

    /** Panini warp of a pinhole frame whose edges are at tanX, tanY; halfX, halfY are the warped edges. */
    public static class Panini {
        public double d, tanX, tanY, halfX, halfY;

        void set(double d, double tanX, double tanY) {
            this.d = d;
            this.tanX = tanX;
            this.tanY = tanY;
            halfX = warp(tanX, 0)[0];
            halfY = warp(0, tanY)[1];
        }

        private double[] warp(double x, double y) {
            double cos = 1 / Math.sqrt(1 + x * x);
            double s = (d + 1) / (d + cos);
            return new double[] {s * x * cos, s * y * cos};
        }

        /** Frame NDC (u, v) to screen NDC. */
        public void toScreen(float u, float v, float[] out) {
            double[] p = warp(u * tanX, v * tanY);
            out[0] = (float) (p[0] / halfX);
            out[1] = (float) (p[1] / halfY);
        }
    }
}
