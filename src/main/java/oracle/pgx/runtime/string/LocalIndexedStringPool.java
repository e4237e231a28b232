package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/**
 * One reader's front of a shared pool: it remembers the indices it already got, so repeated values
 * do not contend for the shared pool. Indices, strings and size are the shared pool's. Not
 * thread-safe; each reader makes its own.
 */
public class LocalIndexedStringPool implements IndexedStringPool {

  private final IndexedStringPool globalPool;

  private final Object2IntOpenHashMap<String> knownIndices = new Object2IntOpenHashMap<>();

  public LocalIndexedStringPool(IndexedStringPool globalPool) {
    this.globalPool = globalPool;
  }

  @Override
  public int put(String s) {
    // The cache holds only while shared indices never change, as in InMemIndexedStringPool. A put
    // that throws caches nothing.
    return knownIndices.computeIfAbsent(s, globalPool::put);
  }

  @Override
  public String get(int index) {
    return globalPool.get(index);
  }

  @Override
  public long size() {
    return globalPool.size();
  }
}
