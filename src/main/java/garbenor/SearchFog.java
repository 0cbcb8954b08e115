package garbenor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Scent-searching fog: closes the scene's fog in around the player and, in
 * the dark style, pushes the fog colour toward black, with optional extra
 * desaturation.
 * <p>
 * <b>Self-fading.</b> Switching on or off eases the effect in or out rather
 * than popping, and on release the scene's original fog values are restored
 * exactly.
 * <p>
 * <b>Two outputs, one blend.</b> The scene's fog fields are written through
 * reflection each frame, and matching span, colour and alpha values are
 * published for {@link OwnFog}. While OwnFog is drawing, the scene's fog
 * distances and colour are left at their original values and only the
 * desaturation is applied to the scene.
 */
public final class SearchFog {

    // ── requested settings ──
    private static boolean wanted;
    private static float radius = 10f;
    private static float feather = 3f;
    private static float darkness = 0.1f;
    private static float desaturation = 0f;
    private static int style = 0;
    private static float strength = 1f; // 0..1 scale; 0 = no search fog

    /** The two fog looks. {@link #STYLE_DARK} pushes the fog colour toward
     *  black; {@link #STYLE_MIST} is a closer, wider mist that keeps the
     *  scene's fog colour. */
    static final int STYLE_DARK = 0;
    static final int STYLE_MIST = 1;

    // ── animation state ──
    /** Smoothed camera-to-player distance added to the fog span; negative
     *  until the first frame. */
    private static float camOffset = -1f;
    /** 0 = clear weather → 1 = full effect; eased so onset and release
     *  never pop. */
    private static float blend;
    // Setting-driven eased values.
    private static float curRadius = -1f, curDark = 0f, curDesat = 0f;
    private static long lastNanos;

    /** Set when the frame hook has run. */
    private static volatile boolean hookSeen;

    // ── Own-fog handoff ──
    /** Fog span for OwnFog, derived on the frame path including
     *  {@link #camOffset}. */
    static volatile float ownStart = 1e6f;
    static volatile float ownEnd = 1e6f;
    // Held at 0 while the effect is off.
    static volatile float ownAlpha = 0f;
    /** Fog colour for OwnFog — the scene's fog colour darkened by the
     *  style's engulf factor. */
    static volatile float ownR, ownG, ownB;

    // ── backend ──
    private static boolean triedInit, ready;
    private static Field sceneOfFrame;       // Frame.scene
    private static Field fogStart, fogEnd, fogR, fogG, fogB, desat; // Scene

    /** What we last wrote per scene and the values captured before writing.
     *  If the scene no longer holds what we wrote, its current values are
     *  taken as the new original. */
    private static final Map<Object, float[]> written = new IdentityHashMap<>();
    private static final Map<Object, float[]> original = new IdentityHashMap<>();

    private SearchFog() {}

    /** @param strength 0..1 scale of the effect; 0 switches the fog off. */
    static void set(boolean wanted, float radius, float feather, float darkness, float desaturation,
                    int style, float strength) {
        SearchFog.radius = Math.max(1f, radius);
        SearchFog.feather = Math.max(0.5f, feather);
        SearchFog.darkness = clamp01(darkness);
        SearchFog.desaturation = clamp01(desaturation);
        SearchFog.style = style;
        SearchFog.strength = clamp01(strength);
        // A zero strength counts as not wanted, so the effect fades out.
        SearchFog.wanted = wanted && SearchFog.strength > 0f;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * Resolve the scene's fog fields once. Returns false (and says so once)
     * if the layout doesn't match — fog is then simply inert, never a crash.
     */
    private static boolean init(Object frame) {
        // Resolution is attempted only once; after a failure every later call returns false
        // without retrying.
        if (triedInit) return ready;
        triedInit = true;
        try {
            sceneOfFrame = frame.getClass().getField("scene");
            Class<?> s = sceneOfFrame.getType();
            fogStart = s.getField("fogStart");
            fogEnd = s.getField("fogEnd");
            fogR = s.getField("fogR");
            fogG = s.getField("fogG");
            fogB = s.getField("fogB");
            desat = s.getField("desaturation");
            ready = true;
        } catch (Throwable t) {
            System.out.println("[ViewpointForaging] search fog unavailable: " + t);
            ready = false;
        }
        return ready;
    }

    /**
     * Advance the eased animation once per frame and return the blend (0 =
     * clear weather, 1 = full effect).
     */
    private static float step() {
        long now = System.nanoTime();
        // The first frame gets dt 0, and gaps over 0.1 s are capped so a stall doesn't jump the
        // animation.
        float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        // Alpha eases at a constant rate: 2 per second, so a full fade takes
        // about 0.5 s.
        float target = wanted ? strength : 0f;
        final float alphaRate = 2f;
        // Alpha moves toward the target without overshooting; target is strength, not 1, so a
        // partial strength settles at a partial blend.
        if (blend < target) blend = Math.min(target, blend + dt * alphaRate);
        else if (blend > target) blend = Math.max(target, blend - dt * alphaRate);

        // Span/colour smoothing (0.6 s time constant): setting changes glide.
        float k = dt <= 0f ? 1f : (float) (1.0 - Math.exp(-dt / 0.60));
        // A negative curRadius means no frame has run yet, so the eased values start at the
        // settings instead of gliding in from defaults.
        if (curRadius < 0f) {
            curRadius = radius;
            curDark = darkness;
            curDesat = desaturation;
        } else {
            curRadius += (radius - curRadius) * k;
            curDark += (darkness - curDark) * k;
            curDesat += (desaturation - curDesat) * k;
        }
        return blend;
    }

    /** The frame hook: apply the fog to the latest frame, then queue
     *  OwnFog. */
    public static void afterSnapshot() {
        hookSeen = true;
        try {
            if (!Camera3D.viewOn()) return;
            Object frame = Camera3D.latestFrameOrNull();
            if (frame != null) apply(frame);
        } catch (Throwable ignored) {}
        // OwnFog is queued in its own try so a failure applying scene fog doesn't stop it.
        try {
            if (Camera3D.viewOn()) OwnFog.queue();
        } catch (Throwable ignored) {}
    }

    /** Whether the frame hook has ever run. */
    static boolean hookSeen() { return hookSeen; }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Eased scene-fog write for one frame, or exact restore on release, and
     * publication of the matching values for OwnFog.
     */
    static void apply(Object frame) {
        float b = step();
        if (b <= 0f) ownAlpha = 0f;
        // Once fully faded and every touched scene has been restored, nothing is read or written,
        // so a switched-off effect costs no reflection per frame.
        if (b <= 0f && written.isEmpty()) return;
        if (frame == null || !init(frame)) return; // no frame / layout changed — inert
        try {
            Object scene = sceneOfFrame.get(frame);
            if (scene == null) return;
            float[] cur = { fogStart.getFloat(scene), fogEnd.getFloat(scene),
                fogR.getFloat(scene), fogG.getFloat(scene), fogB.getFloat(scene),
                desat.getFloat(scene) };

            float[] w = written.get(scene);
            // If the scene still holds exactly what was last written, the captured pre-effect
            // values are the base; any mismatch means something else changed the fog, so the
            // current values become the new original.
            float[] base = (w != null && Arrays.equals(w, cur)) ? original.get(scene) : cur;
            // A written entry without an original entry falls back to the current values rather
            // than failing.
            if (base == null) base = cur;

            if (b <= 0f) {
                // Fade-out has finished: restore the pre-effect values.
                write(scene, base);
                // Both maps are cleared for this scene after restore so a later onset captures
                // fresh originals instead of stale ones.
                written.remove(scene);
                original.remove(scene);
                return;
            }

            // Push the fog out by the smoothed camera-to-player distance so a
            // third-person camera doesn't fog the player; ignored when it is
            // implausible or the camera is free.
            float camOff = Camera3D.cameraToPlayer(frame);
            // The negated comparison also rejects NaN; offsets above 6 or with a free camera count
            // as 0.
            if (!(camOff >= 0f) || camOff > 6f || Camera3D.freeCamera()) camOff = 0f;
            // A negative camOffset marks the first frame and is seeded directly; afterwards it
            // moves 15% toward the new reading each frame.
            camOffset = camOffset < 0f ? camOff : camOffset + (camOff - camOffset) * 0.15f;
            float end = (style == STYLE_MIST ? curRadius + feather * 2.5f : curRadius + feather) + camOffset;
            float start = (style == STYLE_MIST ? curRadius * 0.55f : curRadius * 0.75f) + camOffset;

            // Close the fog in from base to ours — toward-only, clamped to
            // the authored value, so distances the player plays with (render
            // distance, other mods' fog) are never extended.
            float newStart = Math.min(lerp(base[0], start, b), base[0]);
            float newEnd = Math.min(lerp(base[1], end, b), base[1]);
            // While OwnFog is drawing, it provides the fog; the scene keeps
            // its own distances and colour.
            boolean demote = OwnFog.enabled && !OwnFog.failed() && OwnFog.drawing();
            if (demote) {
                newStart = base[0];
                newEnd = base[1];
            }
            // End is kept at least 0.5 past start, so the span never inverts even when the clamps
            // or demotion pull start above end.
            newEnd = Math.max(newEnd, newStart + 0.5f);

            // Darkness pushes the colours toward black — but MIST keeps its
            // colours.
            float engulf = style == STYLE_DARK ? Math.min(0.92f, 0.55f + curDark * 0.6f) * b : 0f;
            float newR = base[2] * (1f - engulf);
            float newG = base[3] * (1f - engulf);
            float newB = base[4] * (1f - engulf);
            // Desaturation is only ever raised toward the setting, never lowered below the scene's
            // own value.
            float newDesat = curDesat > base[5]
                ? lerp(base[5], curDesat, b)
                : base[5];

            // When demoted the scene keeps its base colour, while the darkened colour still goes
            // to OwnFog.
            float sceneEngulf = demote ? 0f : engulf;
            float[] t = {newStart, newEnd, base[2] * (1f - sceneEngulf), base[3] * (1f - sceneEngulf),
                base[4] * (1f - sceneEngulf), newDesat};

            ownStart = start;
            // OwnFog gets the full target span regardless of blend, with the same 0.5 minimum
            // width; its fade comes from ownAlpha.
            ownEnd = Math.max(end, start + 0.5f);
            ownR = newR;
            ownG = newG;
            ownB = newB;
            ownAlpha = b;

            write(scene, t);
            written.put(scene, t);
            // The base is cloned so the stored original cannot be changed through the array used
            // for this frame.
            original.put(scene, base.clone());
        } catch (Throwable ignored) {
        }
    }

    /** Write the six fog values (start, end, r, g, b, desaturation) to a scene. */
    private static void write(Object scene, float[] t) throws IllegalAccessException {
        fogStart.setFloat(scene, t[0]);
        fogEnd.setFloat(scene, t[1]);
        fogR.setFloat(scene, t[2]);
        fogG.setFloat(scene, t[3]);
        fogB.setFloat(scene, t[4]);
        desat.setFloat(scene, t[5]);
    }

    static float blend() {
        return blend;
    }
}
