package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable int list on the heap. Concurrent set on distinct indices is safe once the list is sized.
 */
public class BigIntSegmentList extends BigSegmentList implements BigIntList {

  private final IntBigArrayBigList list = new IntBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigIntSegmentList(DataStructureFactory dataStructureFactory) {
  }

  @Override
  public int get(long index) {
    return list.getInt(index);
  }

  @Override
  public void set(long index, int value) {
    // Replaces an existing element only, so resize first before threads write their own indices.
    list.set(index, value);
  }

  @Override
  public void add(int value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public IntIterator iterator() {
    return list.iterator();
  }

  /**
   * Grows or shrinks to newSize. New slots are zero whatever initialize says, as Java zeroes
   * arrays.
   */
  public void resize(long newSize, boolean initialize) {
    // Shrinking drops the elements at newSize and above. Growing keeps the existing ones and adds
    // zeroes.
    list.size(newSize);
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    // clear only resets the size; trim then releases the segments.
    list.clear();
    list.trim();
  }
}
