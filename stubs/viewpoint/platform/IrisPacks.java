// Stand-in for the 3D view mod's shader packs: the pack it drew, as the host sets it.
package viewpoint.platform;

public class IrisPacks {
    public static String drawnPack;

    /** The pack drawn, or null. */
    public static String drawn() { return drawnPack; }
}
