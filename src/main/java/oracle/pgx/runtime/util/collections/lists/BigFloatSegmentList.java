package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.floats.FloatBigArrayBigList;
import it.unimi.dsi.fastutil.floats.FloatIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable float list on the heap (float property and vector values).
 */
public class BigFloatSegmentList extends BigSegmentList {

  private final FloatBigArrayBigList list = new FloatBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigFloatSegmentList(DataStructureFactory dataStructureFactory) {
  }

  public float get(long index) {
    return list.getFloat(index);
  }

  public void add(float value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public FloatIterator iterator() {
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
