package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteBigArrayBigList;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Growable byte list on the heap (missing-vertex masks).
 */
public class BigByteSegmentList extends BigSegmentList {

  private final ByteBigArrayBigList list = new ByteBigArrayBigList();

  /** The segments live on the heap, so the factory is not needed. */
  public BigByteSegmentList(DataStructureFactory dataStructureFactory) {
  }

  public byte get(long index) {
    return list.getByte(index);
  }

  public void add(byte value) {
    list.add(value);
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    // clear only resets the size; trim then releases the segments, leaving an empty, usable list.
    list.clear();
    list.trim();
  }
}
