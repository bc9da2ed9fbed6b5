/*
 * Checks NativeUtils.getKeyboardModifiersState on Linux. With an X display, a Robot presses Shift
 * and Control and the state is read as bits. Without DISPLAY, a child JVM running main must print
 * -1. Each test is skipped rather than failed when its platform condition is not met.
 */
package octopus.utils.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import octopus.utils.NativeUtils;
import octopus.utils.Platform;

/** Needs an X display; run it under xvfb-run -a. */
class KeyboardStateTest {

    /**
     * waitForIdle and the 200 ms pause give the synthetic key event time to register before the
     * state is read.
     */
    private static int pressed(Robot robot) {
        robot.waitForIdle();
        robot.delay(200);
        return NativeUtils.getKeyboardModifiersState();
    }

    @Test
    void modifiersComeFromX11() throws Exception {
        // Skipped unless running on Linux with DISPLAY set and AWT not headless, since Robot needs
        // a real display.
        Assumptions.assumeTrue(Platform.getPlatform() == Platform.LINUX && System.getenv("DISPLAY") != null
                && !GraphicsEnvironment.isHeadless(), "no X display");
        Robot robot = new Robot();
        // Shift alone gives 1 and Shift plus Control gives 3, so Shift is bit 0 and Control is bit
        // 1. Releasing both returns the state to 0.
        assertEquals(0, pressed(robot));
        robot.keyPress(KeyEvent.VK_SHIFT);
        assertEquals(1, pressed(robot));
        robot.keyPress(KeyEvent.VK_CONTROL);
        assertEquals(3, pressed(robot));
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        assertEquals(0, pressed(robot));
    }

    /** Prints the state; noDisplayGivesMinusOne runs it in a JVM without a display. */
    public static void main(String[] args) {
        System.out.println("state " + NativeUtils.getKeyboardModifiersState());
        // The explicit exit code 0 is what the parent checks with waitFor.
        System.exit(0);
    }

    @Test
    void noDisplayGivesMinusOne() throws Exception {
        Assumptions.assumeTrue(Platform.getPlatform() == Platform.LINUX, "not Linux");
        // Starts the same java binary with the same class path, running this class's main.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), KeyboardStateTest.class.getName());
        // DISPLAY is removed only from the child's environment, so the parent is unaffected.
        pb.environment().remove("DISPLAY");
        Process child = pb.redirectErrorStream(true).start();
        // Standard error is merged into the output. All of it is read before waitFor so the child
        // cannot block on a full pipe, and the text is shown if an assertion fails.
        String out = new String(child.getInputStream().readAllBytes());
        assertEquals(0, child.waitFor(), out);
        assertTrue(out.contains("state -1"), out);
    }
}
