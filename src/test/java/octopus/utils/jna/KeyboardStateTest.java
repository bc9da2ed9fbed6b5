package octopus.utils.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import octopus.utils.NativeUtils;
import octopus.utils.Platform;

/** Needs an X display; run it under xvfb-run -a. */
class KeyboardStateTest {

    private static int pressed(Robot robot) {
        robot.waitForIdle();
        robot.delay(200);
        return NativeUtils.getKeyboardModifiersState();
    }

    @Test
    void modifiersComeFromX11() throws Exception {
        Assumptions.assumeTrue(Platform.getPlatform() == Platform.LINUX && System.getenv("DISPLAY") != null
                && !GraphicsEnvironment.isHeadless(), "no X display");
        Robot robot = new Robot();
        assertEquals(0, pressed(robot));
        robot.keyPress(KeyEvent.VK_SHIFT);
        assertEquals(1, pressed(robot));
        robot.keyPress(KeyEvent.VK_CONTROL);
        assertEquals(3, pressed(robot));
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        assertEquals(0, pressed(robot));
    }
}
