// Stand-in for the game's texture class: only the engine's last-bound texture cache.
package zombie.core.textures;

public class Texture {
    public static int lastTextureID;
}
