// Stand-in for the game's shader helper: the stand-in keeps no bound-shader cache to drop.
package zombie.core;

public class ShaderHelper {
    public static void forgetCurrentlyBound() {}
}
