package oracle.pgx.runtime.util.collections.lists;

import java.util.Iterator;

/**
 * List of objects.
 */
public interface BigObjectList<T> extends BigList {

  T get(long index);

  /**
   * Appends, so the new element's index is the old size().
   */
  void add(T value);

  /** Elements in insertion order. */
  Iterator<T> iterator();
}
