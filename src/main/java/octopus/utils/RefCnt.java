package octopus.utils;

/**
 * Reference counter that closes the wrapped object when its usage drops to zero.
 */
public class RefCnt<T extends Closeable>
{
    public RefCnt(T obj)
    {
        this.obj = obj;
    }

    public T get()
    {
        return obj;
    }

    public synchronized void incUsage()
    {
        usage++;
    }

    public void decUsage()
    {
        boolean close = false;
        synchronized (this)
        {
            if (--usage == 0)
                close = true;
        }
        // close runs outside the lock so a slow close does not block other counters.
        if (close)
            obj.close();
    }

    public int getCnt()
    {
        return usage;
    }

    private T obj;
    private int usage;
}
