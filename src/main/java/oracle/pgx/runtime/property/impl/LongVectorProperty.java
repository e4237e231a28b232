package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Vector column of long components in one flat factory array of size * dimension elements.
 * getType answers the component type.
 */
public class LongVectorProperty extends LongVectProperty {

  private final long size;

  private final int dimension;

  private LongArray values;

  public LongVectorProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    this.size = size;
    this.dimension = dimension;
    // Flat layout: element i occupies [i * dimension, (i + 1) * dimension); the product is
    // computed in long.
    this.values = dataStructureFactory.allocateLongArray(size * dimension, Initialize.NO_INIT);
  }

  @Override
  public LongArray getBackingArray() {
    return values;
  }

  /**
   * Reports the component type; vector-ness is known only from the class.
   */
  @Override
  public PropertyType getType() {
    return PropertyType.LONG;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public long[] GET(long index) {
    // Returns a copy, so writing to it leaves the column unchanged.
    long[] vector = new long[dimension];
    // For example, index 3 with dimension 4 reads elements 12 to 15.
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      vector[d] = values.get(offset + d);
    }
    return vector;
  }

  @Override
  public void SET(long index, Object value) {
    // vector needs at least dimension components; extra ones are ignored, and fewer throw
    // ArrayIndexOutOfBoundsException.
    long[] vector = (long[]) value;
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      values.set(offset + d, vector[d]);
    }
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Each element gets its own copy of the components, so later changes to value do not reach the
    // column.
    for (long i = fromIndex; i < toIndex; i++) {
      SET(i, value);
    }
  }

  @Override
  public void close() {
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
