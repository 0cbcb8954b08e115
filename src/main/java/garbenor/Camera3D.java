package garbenor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Camera3D {

    private Camera3D() {}

    // ====================================================================== loading

    private static Class<?> find(String name) throws ClassNotFoundException {
        // Class lookup tries this class's own loader first, then the thread context loader, then
        // the system loader. Null loaders are skipped. If every loader fails, the last failure is
        // rethrown.
        ClassLoader[] loaders = {
            Camera3D.class.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader()
        };
        ClassNotFoundException last = null;
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;
            try { return Class.forName(name, false, loader); }
            catch (ClassNotFoundException ex) { last = ex; }
        }
        throw (last != null ? last : new ClassNotFoundException(name));
    }

    // ============================================================ VP reflection

    private static boolean triedInit;
    private static boolean ready;
    private static String failure = "not initialised";

    // FP -> Frame[]
    private static Field fpFrames;
    private static Field frameNumber;

    // Frame
    private static Field frameEyeX, frameEyeY, frameEyeZ;

    // viewpoint.core.View + viewpoint.input.FreeCam
    private static Field viewEnabled;   // View.enabled : boolean
    private static Field thirdActive;    // View.thirdPerson : boolean or
                                         // ThirdPerson.active : boolean
    private static Field freeActive;    // FreeCam.active : boolean
    private static Field freePlace;     // FreeCam.place : FreeCam.Place

    // viewpoint.game.WorldToScreen (reusable scratch — set() writes it, we read its eye)
    private static Object w2s;
    private static Method w2sSet;
    private static Field w2sViewProj;   // Matrix4f
    private static Field w2sOriginX, w2sOriginY, w2sOriginZ;
    private static Field w2sEye;        // float[] eye (camera eye)

    // Matrix4f
    private static Method matrixGet;    // get(float[]) -> column-major

    // IsoCamera scene size
    private static Method screenW, screenH;

    // viewpoint.game.WorldToScreen.lift — the vertical displacement VP applies, so billboards
    // are lifted to follow sloped ground.
    private static Field w2sLift;
    private static Method liftScene;    // lift.scene(double sx,double sy) -> relief

    // The perspective projection VP renders with: the panini transform, read live
    // (d, tanX, tanY, halfX, halfY are read as doubles).
    private static Field w2sPanini;
    private static Field panD, panTanX, panTanY, panHalfX, panHalfY;
    private static Method panToScreen;   // panini.toScreen(float,float,float[])
    private static Object paniniObj;     // the live projection object
    static volatile float paniniD;       // panini strength, cached each prepare()
    static volatile float panTanXv, panTanYv, panHalfXv, panHalfYv;

    private static long cachedFrame = Long.MIN_VALUE;
    private static int cachedPlayer;
    private static boolean frameValid;

    static final float[] m = new float[16];
    static float originX, originY, originZ;
    static float width = 1f, height = 1f;

    // Result of the last project() call (screen px, and camera-space depth w).
    static double lastX, lastY, lastDepth;
    static boolean lastInFront;

    /**
     * Initialisation is attempted once only. A failed attempt is never retried, and later calls
     * return the cached result.
     */
    static synchronized boolean init() {
        if (triedInit) return ready;
        triedInit = true;
        try {
            Class<?> fp = find("viewpoint.FP");
            Class<?> frame = find("viewpoint.core.Frame");
            Class<?> view = find("viewpoint.core.View");
            Class<?> freeCam = find("viewpoint.input.FreeCam");
            Class<?> place = find("viewpoint.input.FreeCam$Place");
            Class<?> w2sCls = find("viewpoint.game.WorldToScreen");
            Class<?> iso = find("zombie.iso.IsoCamera");

            fpFrames = field(fp, "frames");
            frameNumber = field(frame, "number");
            frameEyeX = field(frame, "eyeX");
            frameEyeY = field(frame, "eyeY");
            frameEyeZ = field(frame, "eyeZ");
            viewEnabled = field(view, "enabled");
            // Third person lives on View in some builds; others have ThirdPerson.active.
            try {
                thirdActive = field(view, "thirdPerson");
            } catch (NoSuchFieldException notOnView) {
                // This fallback is taken only when View has no thirdPerson field. If ThirdPerson
                // is also missing, the whole bridge fails.
                thirdActive = field(find("viewpoint.input.ThirdPerson"), "active");
            }
            freeActive = field(freeCam, "active");
            freePlace = field(freeCam, "place");

            Constructor<?> ctor = w2sCls.getDeclaredConstructor();
            ctor.setAccessible(true);
            w2s = ctor.newInstance();
            w2sSet = w2sCls.getDeclaredMethod("set", frame, place, float.class, float.class);
            w2sSet.setAccessible(true);
            w2sViewProj = field(w2sCls, "viewProjection");
            w2sOriginX = field(w2sCls, "originX");
            w2sOriginY = field(w2sCls, "originY");
            w2sOriginZ = field(w2sCls, "originZ");
            w2sEye = field(w2sCls, "eye");

            // The Matrix4f get(float[]) method is looked up from the field's declared type, so no
            // matrix class name is needed here.
            matrixGet = w2sViewProj.getType().getMethod("get", float[].class);
            // WorldToScreen may not carry .lift — degrade to flat (no relief) rather than
            // disabling the whole module when it's missing.
            try {
                w2sLift = field(w2sCls, "lift");
                liftScene = w2sLift.getType().getMethod("scene", double.class, double.class);
            } catch (Throwable ignored) {
                w2sLift = null;
                liftScene = null;
            }
            // VP's panini perspective. Degrade to un-warped (d = 0 -> plain pinhole) rather than
            // disabling the module if it's absent.
            try {
                w2sPanini = field(w2sCls, "panini");
                Class<?> pClass = w2sPanini.getType();
                panD = field(pClass, "d");
                panTanX = field(pClass, "tanX");
                panTanY = field(pClass, "tanY");
                panHalfX = field(pClass, "halfX");
                panHalfY = field(pClass, "halfY");
                panToScreen = pClass.getMethod("toScreen", float.class, float.class, float[].class);
            } catch (Throwable ignored) {
                w2sPanini = null;
            }
            screenW = iso.getMethod("getScreenWidth", int.class);
            screenH = iso.getMethod("getScreenHeight", int.class);

            ready = true;
            failure = null;
            System.out.println("[ViewpointForaging] Viewpoint camera bridge ready");
        } catch (Throwable t) {
            ready = false;
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            System.out.println("[ViewpointForaging] Viewpoint camera bridge unavailable ("
                    + failure + "). Foraging stays vanilla. Update ViewpointForaging if Viewpoint was updated.");
        }
        return ready;
    }

    static String failure() { return failure; }

    static boolean ready() { return init(); }

    /** Distance from the given frame's eye to the camera eye WorldToScreen computes, capped at 60. */
    static float cameraToPlayer(Object frame) {
        if (!init() || frame == null) return 0f;
        try {
            // The free camera's place is passed only while the free camera is active. Otherwise
            // null lets set() use the frame's own eye.
            Object place = freeActive.getBoolean(null) ? freePlace.get(null) : null;
            // Width and height are clamped to at least 1, so the scratch set() never sees a zero
            // size before prepare() has run.
            w2sSet.invoke(w2s, frame, place, Math.max(1f, width), Math.max(1f, height));
            float[] eye = (float[]) w2sEye.get(w2s);
            float dx = eye[0] - frameEyeX.getFloat(frame);
            float dy = eye[1] - frameEyeY.getFloat(frame);
            float dz = eye[2] - frameEyeZ.getFloat(frame);
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The distance is capped at 60. A NaN or infinite distance, such as from a degenerate
            // eye, becomes 0.
            return Float.isFinite(dist) ? Math.min(dist, 60f) : 0f;
        } catch (Throwable ex) {
            return 0f;
        }
    }

    // =========================================================== frame access

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Whether VP's Iris packs report a drawn pack while the view is on; false when Iris packs
     * are unavailable.
     */
    private static Method irisDrawn;
    private static boolean irisLooked;

    /**
     * The lookup runs once, whatever the result. The reflective call then happens on each query
     * only while the view is on.
     */
    static boolean minecraftPack() {
        if (!irisLooked) {
            irisLooked = true;
            try {
                irisDrawn = find("viewpoint.platform.IrisPacks").getMethod("drawn");
            } catch (Throwable ignored) {
                // Viewpoint builds without Iris packs.
                irisDrawn = null;
            }
        }
        if (irisDrawn == null || !viewOn()) return false;
        try {
            return irisDrawn.invoke(null) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static Class<?> findClass(String name) throws ClassNotFoundException { return find(name); }

    static Object latestFrameOrNull() {
        if (!init()) return null;
        try { return latestFrame(); } catch (Throwable ignored) { return null; }
    }

    static boolean viewOn() {
        if (!init()) return false;
        try { return viewEnabled.getBoolean(null); } catch (Throwable t) { return false; }
    }

    static boolean thirdPerson() {
        if (!init()) return false;
        try { return thirdActive.getBoolean(null); } catch (Throwable t) { return false; }
    }

    static boolean freeCamera() {
        if (!init()) return false;
        try { return freeActive.getBoolean(null); } catch (Throwable t) { return false; }
    }

    /** The newest frame — max number across FP.frames. */
    static Object latestFrame() throws IllegalAccessException {
        Object[] frames = (Object[]) fpFrames.get(null);
        if (frames == null) return null;
        Object best = null;
        long bestNum = Long.MIN_VALUE;
        for (Object f : frames) {
            if (f == null) continue;
            long n = frameNumber.getLong(f);
            if (n > bestNum) { bestNum = n; best = f; }
        }
        return best;
    }

    /** Snapshots this frame's projection once per player (cheap to call many times). */
    static boolean prepare(int playerId) {
        if (!viewOn()) return false;
        try {
            Object frame = latestFrame();
            if (frame == null) return false;
            long n = frameNumber.getLong(frame);
            // The snapshot is taken once per frame number and player, as each player has its own
            // screen size. Repeat calls for them return the cached validity without calling into
            // VP again.
            if (n == cachedFrame && playerId == cachedPlayer) return frameValid;
            // cachedFrame is stored before any reflective call. If one of them throws, the frame
            // stays marked invalid until the frame number or the player changes.
            boolean newFrame = n != cachedFrame;
            cachedFrame = n;
            cachedPlayer = playerId;

            // Apply the fog material here only if SearchFog's hook has not done it already, once
            // per frame whichever players are prepared in it.
            if (newFrame && !SearchFog.hookSeen()) SearchFog.apply(frame);

            width = ((Number) screenW.invoke(null, playerId)).floatValue();
            height = ((Number) screenH.invoke(null, playerId)).floatValue();
            Object place = freeActive.getBoolean(null) ? freePlace.get(null) : null;
            w2sSet.invoke(w2s, frame, place, width, height);
            Object viewProj = w2sViewProj.get(w2s);
            matrixGet.invoke(viewProj, m); // Matrix4f.get(float[]) fills column-major
            originX = w2sOriginX.getFloat(w2s);
            originY = w2sOriginY.getFloat(w2s);
            originZ = w2sOriginZ.getFloat(w2s);
            lift = null;
            // lift is cleared first so that a stale object from an earlier frame is never sampled.
            if (w2sLift != null) { try { lift = w2sLift.get(w2s); } catch (Throwable ignored) { lift = null; } }
            readPanini();
            // A zero or negative screen size makes the frame unusable, because project() scales
            // NDC by width and height.
            frameValid = width > 0 && height > 0;
            return frameValid;
        } catch (Throwable t) {
            frameValid = false;
            return false;
        }
    }

    private static void readPanini() {
        float d = 0f;
        if (w2sPanini != null) {
            try {
                Object p = w2sPanini.get(w2s);
                paniniObj = p;
                if (p != null) {
                    d = (float) panD.getDouble(p);
                    panTanXv = (float) panTanX.getDouble(p);
                    panTanYv = (float) panTanY.getDouble(p);
                    panHalfXv = (float) panHalfX.getDouble(p);
                    panHalfYv = (float) panHalfY.getDouble(p);
                }
            } catch (Throwable ignored) { d = 0f; }
        }
        // Negative or failed reads clamp to 0, which means panini is off.
        paniniD = d > 0f ? d : 0f;
    }

    private static Object lift;

    // =========================================================== projection

    /** sqrt(6): VP surface-Z unit. */
    static final float SQRT6 = 2.4494896f;

    /**
     * Relief (world units) VP adds at node-XY (x,y); 0 when no lift is available or the sample
     * is NaN.
     */
    static float relief(float x, float y) {
        Object lift = Camera3D.lift;
        if (lift == null || liftScene == null) return 0f;
        try {
            // The relief is sampled at node XY, not at the camera origin.
            float r = (Float) liftScene.invoke(lift, (double) x, (double) y);
            return Float.isNaN(r) ? 0f : r;
        } catch (Throwable ignored) { return 0f; }
    }

    private static final float[] pan = new float[2];

    /**
     * Map a projection-divided (u,v) through VP's panini into pan[]. No-op when panini is off
     * (d == 0): pan holds (u,v) then.
     */
    private static void paniniToScreen(float u, float v) {
        pan[0] = u; pan[1] = v;
        // If the invoke fails, pan is reset because toScreen may have partly written it.
        if (paniniD <= 0f || paniniObj == null || panToScreen == null) return;
        try { panToScreen.invoke(paniniObj, u, v, pan); }
        catch (Throwable ignored) { pan[0] = u; pan[1] = v; }
    }

    /**
     * Project a node (nodeU,nodeV,z) to (lastX,lastY) on screen using VP's panini perspective.
     * O(1). Returns false if the bridge is off or the frame is unusable. lastX/lastY are only
     * trustworthy when the projection is valid.
     *
     * surfaceZ is added to the vertical offset after z is scaled by SQRT6.
     */
    static boolean project(int playerId, float nodeU, float nodeV, float z, float surfaceZ) {
        if (!prepare(playerId)) return false;

        // camera-relative, then the vertical offset
        float dx = -(nodeU - originX);
        // Vertical offset: the z level difference is scaled by sqrt(6), then surfaceZ and the
        // sampled relief are added. For example, z - originZ = 1 with surfaceZ = 0 and no relief
        // gives dy ≈ 2.449.
        float dy = (z - originZ) * SQRT6 + surfaceZ + relief(nodeU, nodeV);
        float dz = -(nodeV - originY);

        // m is column-major, so the translation sits in m[12..15] and row i of the product uses
        // m[i], m[4+i], m[8+i] and m[12+i].
        float cx = m[0] * dx + m[4] * dy + m[8] * dz + m[12];
        float cy = m[1] * dx + m[5] * dy + m[9] * dz + m[13];
        float cw = m[3] * dx + m[7] * dy + m[11] * dz + m[15];
        lastDepth = cw;
        // Points with w below 0.05 are treated as behind the camera. This keeps the divide by cw
        // away from zero and from sign flips, which would mirror a point across the screen.
        if (cw >= 0.05f) {
            lastInFront = true;
            // un-clip by w, then through the same panini VP presents with
            paniniToScreen(cx / cw, cy / cw);
            // NDC runs from -1 to 1. For example, pan[0] = 0 maps to width/2, and pan[1] = 1 maps
            // to y = 0 because screen y grows downward.
            lastX = (0.5 + 0.5 * pan[0]) * width;
            lastY = (0.5 - 0.5 * pan[1]) * height;
            return true;
        }
        // behind the camera: report a far-off point in the node's screen direction (off-screen,
        // so the caller culls it) — the linear clip direction, not panini'd.
        lastInFront = false;
        double ndcX = cx * width * 0.5;
        double ndcY = -cy * height * 0.5;
        double mag = Math.sqrt(ndcX * ndcX + ndcY * ndcY);
        // If the node lies almost exactly on the view axis, its direction is undefined, so the
        // point is pushed straight down by default. This avoids a 0/0 NaN.
        if (mag < 1e-4) { ndcX = 0; ndcY = 1; mag = 1; }
        // Placing the point 100000 px out along its direction keeps it well off any real screen,
        // so the caller's bounds test drops it.
        lastX = width * 0.5 + (ndcX / mag) * 100000.0;
        lastY = height * 0.5 + (ndcY / mag) * 100000.0;
        return true;
    }
}
