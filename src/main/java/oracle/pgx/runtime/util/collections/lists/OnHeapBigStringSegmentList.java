package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

import java.util.Iterator;
import java.util.Optional;

import oracle.pgx.runtime.string.StringPool;

/**
 * Growable String list on the heap. When string pooling is activated, added strings are interned
 * in the list's own pool, so that a pooled property sharing it can take them as they are.
 */
public class OnHeapBigStringSegmentList implements BigStringList {

  private final ObjectBigArrayBigList<String> list = new ObjectBigArrayBigList<>();

  /**
   * Decided once, when the list is created; later changes to pooling activation do not affect this
   * list.
   */
  private final Optional<StringPool> stringPool = StringPool.createStringPoolIfActivated();

  @Override
  public String get(long index) {
    return list.get(index);
  }

  @Override
  public void add(String value) {
    // With a pool, the element is the instance store returns, not value itself, so every element
    // comes from getStringPool's pool.
    list.add(stringPool.isPresent() ? stringPool.get().store(value) : value);
  }

  @Override
  public Iterator<String> iterator() {
    return list.iterator();
  }

  @Override
  public Optional<StringPool> getStringPool() {
    return stringPool;
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    list.clear();
    list.trim();
  }
}
