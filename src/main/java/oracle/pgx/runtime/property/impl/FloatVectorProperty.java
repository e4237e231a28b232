/*
 * Stores vector element i as components i*dimension through i*dimension+dimension-1 of one flat
 * FloatArray. GET copies them into a new float[], SET copies a float[] in, and fill repeats SET
 * per index. getBackingArray exposes the flat array for direct access.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;

/**
 * Vector column of float components in one flat factory array of size * dimension elements.
 * getType answers the component type.
 */
public class FloatVectorProperty extends FloatVectProperty {

  private final long size;

  private final int dimension;

  private FloatArray values;

  public FloatVectorProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    this.size = size;
    this.dimension = dimension;
    // The product is computed as a long, so size times dimension may exceed the int range.
    this.values = dataStructureFactory.allocateFloatArray(size * dimension, Initialize.NO_INIT);
  }

  @Override
  public FloatArray getBackingArray() {
    return values;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.FLOAT;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public float[] GET(long index) {
    float[] vector = new float[dimension];
    // With dimension 3, element 5 starts at offset 15 and spans offsets 15 to 17.
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      vector[d] = values.get(offset + d);
    }
    return vector;
  }

  @Override
  public void SET(long index, Object value) {
    // Extra entries beyond dimension are ignored; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    float[] vector = (float[]) value;
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      values.set(offset + d, vector[d]);
    }
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // The same value array is copied into each index in turn.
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
