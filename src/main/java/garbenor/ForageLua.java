package garbenor;

import me.zed_0xff.zombie_buddy.Exposer;

/**
 * zombie_buddy exposes this class to Lua as global GarbeNorJ, giving the UI its camera
 * projection and fog-pack switching.
 */
@Exposer.LuaClass(name = "GarbeNorJ")
public final class ForageLua {
    private ForageLua() {}

    public static String version() { return Main.VERSION; }
    public static boolean available() { return Camera3D.ready(); }
    public static String problem() { String s = Camera3D.failure(); return s == null ? "" : s; }
    public static boolean active() { return Camera3D.viewOn(); }
    public static boolean thirdPerson() { return Camera3D.thirdPerson(); }
    public static boolean freeCamera() { return Camera3D.freeCamera(); }

    /**
     * Lua numbers arrive as doubles and are narrowed here. The player index is truncated toward
     * zero.
     */
    public static boolean project(double player, double x, double y, double z, double lift) {
        return Camera3D.project((int) player, (float) x, (float) y, (float) z, (float) lift);
    }

    /**
     * Calling tick once per frame makes the following project calls for that player reuse the same
     * snapshot.
     */
    public static boolean tick(double player) { return Camera3D.prepare((int) player); }
    /**
     * This returns the result of the most recent project call, not of any particular node.
     */
    public static double x() { return Camera3D.lastX; }
    public static double y() { return Camera3D.lastY; }
    public static double depth() { return Camera3D.lastDepth; }
    public static boolean inFront() { return Camera3D.lastInFront; }
    public static double screenW() { return Camera3D.width; }
    public static double screenH() { return Camera3D.height; }
    public static boolean minecraftPack() { return Camera3D.minecraftPack(); }

    /**
     * The catch also absorbs a failure to load or initialise OwnFog, so a Lua toggle never throws.
     */
    public static void setPackFog(boolean enabled) { try { OwnFog.enabled = enabled; } catch (Throwable ignored) {} }
    public static String packFogProblem() {
        try { String s = OwnFog.failure(); return s == null ? "" : s; } catch (Throwable t) { return String.valueOf(t); }
    }

    /**
     * style is truncated to an int before it reaches SearchFog.
     */
    public static void setSearchFog(boolean enabled, double radius, double feather,
                                    double darkness, double desaturation, double style,
                                    double strength) {
        SearchFog.set(enabled, (float) radius, (float) feather, (float) darkness,
                (float) desaturation, (int) style, (float) strength);
    }
}
