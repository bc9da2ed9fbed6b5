/*
 * Creates daemon threads inside one named daemon group whose maximum priority caps every thread it
 * creates.
 */
package octopus.utils.thread;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

    private ThreadGroup group;
    private static long threadCnt = 0;

    public DaemonThreadFactory(String groupName) {
        this(groupName, Thread.MIN_PRIORITY);
    }

    public DaemonThreadFactory(String groupName, int priority) {
        group = new ThreadGroup(groupName);
        group.setDaemon(true);
        // The one-argument constructor passes the minimum priority here.
        group.setMaxPriority(priority);
    }


    @Override
    public Thread newThread(Runnable r) {
        // The counter is static, so numbering continues across all factories, e.g. "io-Thread-0"
        // then "db-Thread-1".
        Thread t = new Thread(group, r, group.getName() + "-Thread-" + (threadCnt++));
        t.setDaemon(true);
        return t;
    }
}
