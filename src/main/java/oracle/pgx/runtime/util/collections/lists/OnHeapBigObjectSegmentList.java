package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

import java.util.Iterator;
import java.util.function.IntFunction;

/**
 * Growable object list on the heap.
 */
public class OnHeapBigObjectSegmentList<T> implements BigObjectList<T> {

  private final ObjectBigArrayBigList<T> list = new ObjectBigArrayBigList<>();

  /** fastutil keeps the segments as Object arrays, so the typed arrayFactory is not needed. */
  public OnHeapBigObjectSegmentList(IntFunction<T[]> arrayFactory) {
  }

  @Override
  public T get(long index) {
    // Elements are returned as stored, including null.
    return list.get(index);
  }

  @Override
  public void add(T value) {
    list.add(value);
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    // Dropping the references lets the elements be collected unless they are held elsewhere; trim
    // then releases the segments.
    list.clear();
    list.trim();
  }
}
