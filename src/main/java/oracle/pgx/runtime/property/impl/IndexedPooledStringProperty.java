/*
 * Each element is an int that points into the IndexedStringPool given at construction. SET and
 * fill put a non-null string into the pool and store the index the pool returns, while null is
 * stored as NULL_INDEX. GET turns an index back into a string through the pool. setRaw skips the
 * pool for callers that already hold an index from it.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * STRING column holding int indices into a shared {@link IndexedStringPool}; a negative index
 * stands for null.
 */
public class IndexedPooledStringProperty extends GmStringProperty {

  private static final int NULL_INDEX = -1;

  private final long size;

  private final IndexedStringPool stringPool;

  private IntArray indices;

  public IndexedPooledStringProperty(DataStructureFactory dataStructureFactory, long size,
      IndexedStringPool stringPool) {
    this.size = size;
    this.stringPool = stringPool;
    // Allocated without initialization, so each element must be written by SET, fill or setRaw
    // before GET reads it.
    this.indices = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  /** Stores an index of this property's pool as is. */
  public void setRaw(long index, int poolIndex) {
    // No check is made here: the index must come from this same pool, or GET resolves it to
    // another string or fails.
    indices.set(index, poolIndex);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.STRING;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public String GET(long index) {
    int poolIndex = indices.get(index);
    // The test is < 0 rather than == NULL_INDEX, so any negative index reads as null.
    return poolIndex < 0 ? null : stringPool.get(poolIndex);
  }

  @Override
  public void SET(long index, Object value) {
    indices.set(index, poolIndex((String) value));
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // One pool lookup serves the whole range instead of one per element.
    int poolIndex = poolIndex((String) value);
    for (long i = fromIndex; i < toIndex; i++) {
      indices.set(i, poolIndex);
    }
  }

  @Override
  public void close() {
    if (indices != null) {
      indices.close();
      indices = null;
    }
  }

  private int poolIndex(String value) {
    // Null never reaches the pool; it maps straight to NULL_INDEX.
    return value == null ? NULL_INDEX : stringPool.put(value);
  }
}
