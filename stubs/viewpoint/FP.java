// Stand-in for the 3D view mod's entry class: the frames it keeps, as the host sets them.
package viewpoint;

import viewpoint.core.Frame;

public class FP {
    public static Frame[] frames = new Frame[0];
}
