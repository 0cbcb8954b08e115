// Stand-in for the 3D view mod's view switches, as the host sets them.
package viewpoint.core;

public class View {
    public static boolean enabled;
    public static boolean thirdPerson;
}
