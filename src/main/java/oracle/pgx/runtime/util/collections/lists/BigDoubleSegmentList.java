package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.doubles.DoubleBigArrayBigList;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable double list on the heap (double property and vector values).
 */
public class BigDoubleSegmentList extends BigSegmentList {

  private final DoubleBigArrayBigList list = new DoubleBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigDoubleSegmentList(DataStructureFactory dataStructureFactory) {
  }

  public double get(long index) {
    return list.getDouble(index);
  }

  public void add(double value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public DoubleIterator iterator() {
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
