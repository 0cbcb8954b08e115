// Stand-in for the game's GL state cache: the stand-in keeps no cache to restore.
package zombie.core.opengl;

public class GLStateRenderThread {
    public static void restore() {}
}
