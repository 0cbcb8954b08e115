// Stand-in for the 3D view mod's free camera: its switch and place, as the host sets them.
package viewpoint.input;

public class FreeCam {
    public static boolean active;
    public static Place place = new Place();

    /** The free camera's eye and the point it looks at, in the view's space. */
    public static class Place {
        public float x, y, z, lookX, lookY, lookZ;
    }
}
