/*
 * Runs small main classes in child JVMs whose class path lacks chosen classes of the 3D view mod,
 * and checks the line each prints. runWithout copies the compiled classes minus the hidden ones to
 * a temporary directory, swaps it into this JVM's class path and starts the child.
 */
package garbenor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import example.Host;
import viewpoint.render.WorldRenderer;

/** What the mod does when the 3D view mod's classes are missing, each case in a JVM without them. */
class MissingClassesTest {

    /** Runs {@code main} in a new JVM whose compiled classes lack those under {@code hidden}; returns its output. */
    static String runWithout(Class<?> main, String... hidden) throws Exception {
        // The directory holding the compiled classes, found from where Main was loaded.
        Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = Files.createTempDirectory("classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(f).toString();
                // A directory prefix drops the directory and every file under it; Files.walk gives
                // a directory before its contents, so target directories exist before files are
                // copied into them.
                if (Arrays.stream(hidden).anyMatch(name::startsWith)) continue;
                if (Files.isDirectory(f)) Files.createDirectories(copy.resolve(name));
                else Files.copy(f, copy.resolve(name));
            }
        }
        String cp = System.getProperty("java.class.path").replace(classes.toString(), copy.toString());
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, main.getName()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void withoutTheViewModTheBridgeIsOffAndSaysWhy() throws Exception {
        String out = runWithout(NoViewMod.class, "viewpoint");
        // The bridge names the missing class as its problem and every call answers false.
        assertTrue(out.contains("available false, problem ClassNotFoundException: viewpoint.FP,"
                + " active false, tick false, project false"), out);
    }

    static class NoViewMod {
        public static void main(String[] args) {
            System.out.println("available " + ForageLua.available() + ", problem " + ForageLua.problem()
                    + ", active " + ForageLua.active() + ", tick " + ForageLua.tick(0)
                    + ", project " + ForageLua.project(0, 100, 110, 0, 0));
        }
    }

    @Test
    void aFailedFogLayerStaysOffForGoodAndSaysWhy() throws Exception {
        // The prefix also hides IrisMode's nested classes, whose files share it, while the rest of
        // the view mod stays.
        String out = runWithout(NoPackMode.class, "viewpoint/render/IrisMode");
        assertTrue(out.contains("problem reading Viewpoint's shader pack frame:"
                + " java.lang.ClassNotFoundException: viewpoint.render.IrisMode; far pixel clear true"), out);
    }

    static class NoPackMode {
        public static void main(String[] args) throws Exception {
            Host.start();
            // With a pack reported drawn, the layer takes the pack path, which needs IrisMode.
            WorldRenderer.irisDrawn = true;
            ForageLua.setSearchFog(true, 10, 3, 0.5, 0.3, 0, 1);
            Host.frames(40);
            // The native path would draw, but the layer stays off.
            WorldRenderer.irisDrawn = false;
            ForageLua.setPackFog(true);
            Host.frames(2);
            float[] far = Host.pixel(3 * Host.W / 4, Host.H / 2);
            boolean clear = Math.abs(far[2] - Host.CLEAR[2]) < 0.01f; // the fog's blue is far lower
            System.out.println("problem " + ForageLua.packFogProblem() + "; far pixel clear " + clear);
        }
    }
}
