package garbenor;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Calls {@link SearchFog#afterSnapshot()} when {@code IsoCell.render} returns.
 */
@Patch(className = "zombie.iso.IsoCell", methodName = "render")
public class Patch_AfterSnapshot {

    /**
     * Runs after the cell render, whether it returned normally or not, per the OnExit hook.
     */
    @Patch.OnExit
    public static void exit() {
        SearchFog.afterSnapshot();
    }
}
