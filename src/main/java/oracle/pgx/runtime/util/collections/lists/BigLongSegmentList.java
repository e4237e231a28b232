package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable long list on the heap (long keys, temporal values).
 */
public class BigLongSegmentList extends BigSegmentList implements BigLongList {

  private final LongBigArrayBigList list = new LongBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigLongSegmentList(DataStructureFactory dataStructureFactory) {
  }

  @Override
  public long get(long index) {
    return list.getLong(index);
  }

  @Override
  public void set(long index, long value) {
    // Replaces an existing element only and does not grow the list.
    list.set(index, value);
  }

  @Override
  public void add(long value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public LongIterator iterator() {
    return list.iterator();
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    // clear only resets the size; trim then releases the segments. A closed list holds no elements
    // and can still be added to.
    list.clear();
    list.trim();
  }
}
