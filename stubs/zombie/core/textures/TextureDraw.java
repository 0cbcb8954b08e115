// Stand-in for the game's draw commands: a drawer the sprite renderer runs on the render thread.
package zombie.core.textures;

public class TextureDraw {
    public abstract static class GenericDrawer {
        public abstract void render();
    }
}
