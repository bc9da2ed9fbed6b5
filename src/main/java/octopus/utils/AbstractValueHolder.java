package octopus.utils;

import java.util.LinkedList;
import java.util.List;

/**
 * Listeners are held in registration order. A null key means the listener receives changes for
 * every key.
 */
public abstract class AbstractValueHolder<K,V>
{
  private final List<Pair<K,ValueChangeListener<K,V>>> listeners = new LinkedList<>();

  public abstract void putValue(K key, V val);

  public void addValueChangeListener(ValueChangeListener<K, V> l)
  {
    addValueChangeListener(null, l);
  }

  public void addValueChangeListener(K key, ValueChangeListener<K, V> l)
  {
    synchronized (listeners)
    {
      listeners.add(createElement(key, l));
    }
  }

  public void removeValueChangeListener(ValueChangeListener<K, V> l)
  {
    removeValueChangeListener(null, l);
  }

  public void removeValueChangeListener(K key, ValueChangeListener<K, V> l)
  {
    synchronized (listeners)
    {
      // Removal depends on Pair equality, so the key given here must match the key used when the
      // listener was added.
      listeners.remove(createElement(key, l));
    }
  }

  @SuppressWarnings("unchecked")
  protected void fireValueChanged(K key, V oldVal, V newVal)
  {
    // Listeners are called while the list lock is held, so a callback running on another thread
    // cannot add or remove listeners until the loop finishes; the loop runs over a copy, so a
    // callback on this thread can.
    synchronized (listeners)
    {
      for (Pair<K, ValueChangeListener<K, V>> l : new LinkedList<>(listeners))
      {
        if (l.first == null || l.first.equals(key))
          l.second.valueChanged(key, oldVal, newVal);
      }
    }
  }

  private Pair<K, ValueChangeListener<K, V>> createElement(K key, ValueChangeListener<K, V> l)
  {
    return new Pair<K, ValueChangeListener<K, V>>(key, l);
  }


}
