/*
 * Each set stores the value both in a ThreadLocal and in a shared field; get reads one or the
 * other depending on perThread.
 */
package octopus.utils.thread;

@SuppressWarnings("unchecked")
public class DynamicThreadLocal<T> {

    protected ThreadLocal TL = new ThreadLocal();

    protected T global;

    boolean perThread;

    public void set(T obj) {
        TL.set(obj);
        global = obj;
    }

    public T get() {
        if (perThread) {
            // Null if this thread never called set.
            return (T) TL.get();
        } else {
            // The last value set by any thread.
            return global;
        }
    }

    public void setPerThread(boolean perThread) {
        this.perThread = perThread;
    }
}
