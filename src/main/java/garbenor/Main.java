/*
 * Holds the mod's version string and announces loading from main.
 */
package garbenor;

public class Main {
    /**
     * ForageLua.version() hands this same string to Lua.
     */
    public static final String VERSION = "0.3.0";

    public static void main(String[] args) {
        System.out.println("[ViewpointForaging] " + VERSION + " loaded");
    }
}
