/*
 * Keeps one long edge id per element in a factory LongArray. set writes an id directly, SET and
 * fill take any Number through longValue, and GET returns the stored id boxed.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * EDGE-reference column: long edge ids in a factory array.
 */
public class EdgeProperty extends GmEdgeProperty {

  private final long size;

  private LongArray values;

  public EdgeProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // Allocated without initialization, so each slot needs a write before its id means anything.
    this.values = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, long edgeId) {
    values.set(index, edgeId);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.EDGE;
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
   * longValue truncates, so a Double 7.9 would be stored as 7.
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
    // A repeated close does nothing; after close, every access throws NullPointerException.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
