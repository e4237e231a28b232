/*
 * Keeps one long per element in a factory LongArray that getLongArray also exposes, so another
 * structure can use the filled array directly. set writes a long, while SET and fill take any
 * Number through longValue.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * LONG column backed by a factory array, which can be handed over (e.g. as the edge key mapping).
 */
public class LongProperty extends GmLongProperty {

  private final long size;

  private LongArray values;

  public LongProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // Allocated without initialization, so every element must be written before the array is read
    // or handed on.
    this.values = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
  }

  /** The backing array; the edge key mapping takes it over. */
  public LongArray getLongArray() {
    // Returns the live array, not a copy: later writes through this column show up in the holder,
    // and close on this column closes that same array.
    return values;
  }

  @Override
  public void set(long index, long value) {
    values.set(index, value);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Long GET(long index) {
    return values.get(index);
  }

  /**
   * longValue truncates fractional Numbers, so a Double 2.7 would be stored as 2.
   */
  @Override
  public void SET(long index, Object value) {
    set(index, ((Number) value).longValue());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    long v = ((Number) value).longValue();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, v);
    }
  }

  @Override
  public void close() {
    // A repeated close is a no-op.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
