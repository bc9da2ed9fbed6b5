package octopus.utils.cache;

import octopus.utils.logger2.Logger;

/**
 * Cache whose entries are processed from values of another (chained) cache.
 * @param <Key> key type of this cache
 * @param <Value> value type of this cache
 * @param <ChainedKey> key type of the chained cache
 * @param <ChainedValue> value type of the chained cache
 */
public abstract class ChainedCache<Key extends ExpiringKey, Value, ChainedKey extends ExpiringKey, ChainedValue> extends AbstractCache<Key, Value> {

    private final AbstractCache<ChainedKey, ChainedValue> chain;

    public ChainedCache(long entryMaxAge, AbstractCache<ChainedKey, ChainedValue> chain, Logger logger) {
        super(entryMaxAge, logger);
        this.chain = chain;
    }

    /**
     * Gets Chained Key
     * @param key key
     * @return chained key
     */
    protected abstract ChainedKey getChainedKey(Key key);

    /**
     * Entry holding the value from the chained cache
     */
    protected class Entry extends AbstractCache.Entry {
        /** chain cache value */
        protected ChainedValue chainedValue;

        /**
         * Constructor
         * @param key key of the entry
         */
        protected Entry(Key key) {
            super(key);
        }

        protected void setChainedValue(ChainedValue value) {
            this.chainedValue = value;
        }

        @Override
        public String toString() {
            return "Chained Entry [" + super.toString() + ", chainedValue=" + chainedValue + "]";
        }

        @Override
        protected Object setup() throws FailedException, MissingYetException {
            try {
                // The chained cache may throw MissingYetException; chainLoaded then queues this
                // entry when the chained value arrives.
                setChainedValue(chain.get(getChainedKey((Key) getKey()), chainLoaded, this));
            } catch (FailedException e) {
                setFailed(e);
                throw e;
            }
            // With the chained value present, this entry is queued for a worker straight away and
            // the caller gets MissingYetException.
            insertEntry(this);
            return null;
        }

        @Override
        protected void process() {
            ChainedCache<Key, Value, ChainedKey, ChainedValue> cache = (ChainedCache) getCache();
            cache.process(this, chainedValue);
        }
    }

    @Override
    public AbstractCache.Entry touch(Key key) {
        synchronized (entries) {
            AbstractCache.Entry entry = super.touch(key);
            if (entry != null) {
                // If the chained value has expired or gone, this entry is dropped too, so derived
                // values never outlive their source.
                AbstractCache.Entry centry = chain.touch(getChainedKey(key));
                if (centry == null) {
                    entry.clear();
                    entries.remove(key);
                    entry = null;
                }
            }
            return entry;
        }
    }
    private final AbstractCache.Loaded<ChainedKey, ChainedValue, Entry> chainLoaded = new Loaded<ChainedKey, ChainedValue, Entry>() {
        @Override
        public void loaded(ChainedKey key, ChainedValue value, Entry entry) {
            entry.setChainedValue(value);
            try {
                pending.put(entry);
            } catch (InterruptedException ex) {
                // Failing to queue turns into a failure of this entry so its waiting callbacks are
                // still notified.
                entry.setFailed(ex);
            }
        }

        @Override
        public void failed(ChainedKey key, FailedException cause, Entry entry) {
            entry.setFailed(cause);
        }
    };

    @Override
    protected Entry createEntry(Key key) throws FailedException {
        return new Entry(key);
    }

    /**
     * Process method.
     * @param entry entry to be processed
     * @param chainedValue value from the chained cache
     */
    protected abstract void process(AbstractCache<Key, Value>.Entry entry, ChainedValue chainedValue);
}
