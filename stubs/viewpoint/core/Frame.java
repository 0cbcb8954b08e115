// Stand-in for the 3D view mod's frame: what the host sets for one rendered frame.
// Positions are in the view's space: x = -(world x - origin x), y up, z = -(world y - origin y).
package viewpoint.core;

public class Frame {
    public long number;
    /** The player's eye. */
    public float eyeX, eyeY, eyeZ;
    /** The camera's eye and the point it looks at. */
    public float camX, camY, camZ, lookX, lookY, lookZ;
    /** The world point (tile x, tile y, level) the view space is centred on. */
    public float originX, originY, originZ;
    /** Ground relief: the rise per world tile along x and y from the origin. */
    public float reliefX, reliefY;
    /** Panini strength; 0 is a plain pinhole. */
    public double panini;
    public final Scene scene = new Scene();

    public static class Scene {
        public float fogStart, fogEnd, fogR, fogG, fogB, desaturation;
    }
}
