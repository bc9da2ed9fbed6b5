/*
 * Measures elapsed time with System.nanoTime and logs it through the given Logger. It can be used
 * either through an instance or through named stopwatches kept in a static map.
 */
package octopus.utils;

import java.util.HashMap;
import java.util.Map;

import octopus.utils.logger2.Logger;

public class SW
{
    // SW stands for "StopWatch"
    public SW(String msg, Logger log)
    {
        this.msg = msg;
        this.log = log;
        start = System.nanoTime();
    }

    /**
     * Format duration for logging
     */
    public void stop()
    {
        // Splits the nanosecond duration into seconds, milliseconds, microseconds and nanoseconds
        // by successive division and remainder: 1234567890 ns logs 1s 234ms 567us 890ns.
        long stop = System.nanoTime();
        long length = stop - start;
        long s = length / 1000000000;
        long rem = length % 1000000000;
        long ms = rem / 1000000;
        rem = rem % 1000000;
        long us = rem / 1000;
        rem = rem % 1000;
        long ns = rem;
        // log timer info in two formats:
        // - {0}..{4} in a readable format
        // - "timeinNanoSec" with the whole duration in nanoseconds
        log.info("timer {0}: {1}s {2}ms {3}us {4}ns", msg, s, ms, us, ns, "timeinNanoSec", length);
    }

    /**
     * Logs the interval since the last start under the new message, then starts a new interval, so
     * consecutive restarts time consecutive steps.
     */
    public void restart(String msg)
    {
        this.msg = msg;
        stop();
        start = System.nanoTime();
    }

    // static interface
    public static void startSW(String name, Logger log)
    {
        // Starting a name again replaces its stopwatch. The stop and restart methods do nothing
        // for an unknown name.
        sws.put(name, new SW(name, log));
    }

    public static void stopSW(String name)
    {
        SW sw = sws.get(name);
        if (sw != null)
            sw.stop();
    }

    public static void restartSW(String name, String msg)
    {
        SW sw = sws.get(name);
        if (sw != null)
            sw.restart(msg);
    }

    public static void stopSW(String name, String msg)
    {
        SW sw = sws.get(name);
        if (sw != null)
        {
            sw.msg = msg;
            sw.stop();
        }
    }

    String msg;
    long start;
    Logger log;
    private static Map<String, SW> sws = new HashMap<String, SW>();
}
