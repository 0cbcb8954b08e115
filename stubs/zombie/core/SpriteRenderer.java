// Stand-in for the game's sprite renderer: queues generic drawers for the render thread.
package zombie.core;

import java.util.ArrayList;
import java.util.List;

import zombie.core.textures.TextureDraw;

public class SpriteRenderer {
    public static final SpriteRenderer instance = new SpriteRenderer();
    public static final RingBuffer ringBuffer = new RingBuffer();

    private final List<TextureDraw.GenericDrawer> queued = new ArrayList<>();

    public synchronized void drawGeneric(TextureDraw.GenericDrawer drawer) { queued.add(drawer); }

    /** The render thread's part: runs the queued drawers on the calling GL thread, in order. */
    public void render() {
        List<TextureDraw.GenericDrawer> run;
        synchronized (this) {
            run = new ArrayList<>(queued);
            queued.clear();
        }
        for (TextureDraw.GenericDrawer drawer : run) drawer.render();
    }

    public static class RingBuffer {
        public boolean restoreVbos;
        public boolean restoreBoundTextures;
    }
}
