package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.booleans.BooleanBigArrayBigList;
import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable boolean list on the heap (boolean property values).
 */
public class BigBooleanSegmentList extends BigSegmentList {

  private final BooleanBigArrayBigList list = new BooleanBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigBooleanSegmentList(DataStructureFactory dataStructureFactory) {
  }

  public boolean get(long index) {
    return list.getBoolean(index);
  }

  public void add(boolean value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public BooleanIterator iterator() {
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
