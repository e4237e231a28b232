package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Indexed pool shared by all readers of a property, hence synchronized. Indices are dense, in
 * order of first put. Null is not stored: it has index -1, so that lists and properties holding
 * indices can keep missing values.
 *
 * <p>The pool holds at most maxSize distinct strings. The loaders have no fallback for an indexed
 * property whose pool is full (its values are kept only as indices), so a put beyond the limit
 * fails and the loading with it.
 */
public class InMemIndexedStringPool implements IndexedStringPool {

  private static final int NULL_INDEX = -1;

  private final int maxSize;

  private final Object2IntOpenHashMap<String> indices = new Object2IntOpenHashMap<>();

  private final ObjectArrayList<String> strings = new ObjectArrayList<>();

  private InMemIndexedStringPool(int maxSize) {
    this.maxSize = maxSize;
    // Real indices are never negative, so -1 also marks a string not yet in the map.
    indices.defaultReturnValue(NULL_INDEX);
  }

  public static InMemIndexedStringPool createIndexedPoolWithMaxSize(int maxSize) {
    return new InMemIndexedStringPool(maxSize);
  }

  /** @throws IllegalStateException if s is new and the pool already holds maxSize strings */
  @Override
  public synchronized int put(String s) {
    if (s == null) {
      return NULL_INDEX;
    }
    int index = indices.getInt(s);
    if (index == NULL_INDEX) {
      // Holds at most maxSize strings; with maxSize 0, every non-null put fails.
      if (strings.size() >= maxSize) {
        throw new IllegalStateException("String pool is full: more than " + maxSize
            + " distinct strings (raise the maximum number of distinct strings per pool)");
      }
      // Dense indices: putting "a", "b", "a" returns 0, 1, 0.
      index = strings.size();
      strings.add(s);
      indices.put(s, index);
    }
    return index;
  }

  @Override
  public synchronized String get(int index) {
    // An index never handed out fails in the list lookup.
    return index == NULL_INDEX ? null : strings.get(index);
  }

  @Override
  public synchronized long size() {
    return strings.size();
  }
}
