// Stand-in for the game's camera: the screen size of each player, as the host sets it.
package zombie.iso;

public class IsoCamera {
    public static final int[] screenWidth = new int[4];
    public static final int[] screenHeight = new int[4];

    public static int getScreenWidth(int player) { return screenWidth[player]; }
    public static int getScreenHeight(int player) { return screenHeight[player]; }
}
