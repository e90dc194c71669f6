package at.lcm.x2c.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JavaUtils.run, which the JarRunner mains start their program with.
 */
public class JavaUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Program run in the new VM: writes its arguments to the file named by the first. */
    public static class Child {
        public static void main(String[] args) throws Exception {
            Files.write(new File(args[0]).toPath(), String.join(" ", args).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void runsMainInNewVm() throws Exception {
        File out = new File(tmp.getRoot(), "out.txt");
        Process process = JavaUtils.run(Child.class, new String[] {out.getPath(), "a b"});
        // The wait is bounded, so a child that never ends fails the test instead of hanging it;
        // false means the 60 seconds ran out.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // The child writes its first argument as well, so the expected text starts with the output
        // path.
        assertEquals(out.getPath() + " a b", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
