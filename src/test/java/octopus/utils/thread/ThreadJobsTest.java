/*
 * Checks that interrupting a thread blocked in FutureValue.get ends the wait with null and leaves
 * the thread's interrupt flag set, once with no timeout and once with a long one.
 */
package octopus.utils.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Waiting for a future value as a worker thread does.
 */
public class ThreadJobsTest {

    @Test
    void interruptEndsTheWaitForAnUnsetValue() throws Exception {
        // Null waits without a limit; 60000 ms is far longer than the 5-second join, so only the
        // interrupt can end that wait in time.
        for (Long timeout : new Long[] { null, 60000L }) {
            FutureValue<String> future = new FutureValue<>();
            AtomicReference<String> got = new AtomicReference<>("none");
            AtomicReference<Boolean> interrupted = new AtomicReference<>();
            Thread waiter = new Thread(() -> {
                got.set(future.get(timeout));
                // Read inside the waiter after get returns, to show whether the flag is still set
                // then.
                interrupted.set(Thread.currentThread().isInterrupted());
            });
            // A daemon thread does not keep the JVM running if it never wakes.
            waiter.setDaemon(true);
            waiter.start();
            // Polls until the waiter is parked inside get, so the interrupt arrives during the
            // wait and not before it starts.
            while (waiter.getState() != Thread.State.WAITING && waiter.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            waiter.interrupt();
            waiter.join(5000);
            assertFalse(waiter.isAlive(), "the interrupt ends the wait, timeout " + timeout);
            assertNull(got.get());
            assertTrue(interrupted.get(), "the thread stays interrupted");
        }
    }
}
