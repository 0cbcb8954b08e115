// Stand-in for the game's default shader: only the flag the engine tracks.
package zombie.core;

public class DefaultShader {
    public static boolean isActive;
}
