// Stand-in for the game's cell: render() is the method the mod's patch hooks; it draws nothing.
package zombie.iso;

public class IsoCell {
    public void render() {}
}
