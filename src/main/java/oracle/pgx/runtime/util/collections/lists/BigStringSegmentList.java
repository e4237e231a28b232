package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

import java.util.Iterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable String list on the heap (String keys).
 */
public class BigStringSegmentList extends BigSegmentList {

  private final ObjectBigArrayBigList<String> list = new ObjectBigArrayBigList<>();

  /** The segments live on the heap, so the factory is not needed. */
  public BigStringSegmentList(DataStructureFactory dataStructureFactory) {
  }

  public String get(long index) {
    return list.get(index);
  }

  public void set(long index, String value) {
    // Replaces an existing element only and does not grow the list.
    list.set(index, value);
  }

  public void add(String value) {
    list.add(value);
  }

  /** Elements in insertion order. */
  public Iterator<String> iterator() {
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
