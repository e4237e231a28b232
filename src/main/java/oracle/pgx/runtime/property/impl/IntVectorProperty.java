/*
 * Stores vector element i as components i*dimension through i*dimension+dimension-1 of one flat
 * IntArray. GET copies them into a new int[], SET copies an int[] in, and fill repeats SET for
 * each index. getBackingArray hands out the flat array itself.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.vectors.IntVectProperty;

/**
 * Vector column of int components in one flat factory array of size * dimension elements.
 * getType answers the component type.
 */
public class IntVectorProperty extends IntVectProperty {

  private final long size;

  private final int dimension;

  private IntArray values;

  public IntVectorProperty(DataStructureFactory dataStructureFactory, long size, int dimension) {
    this.size = size;
    this.dimension = dimension;
    // size * dimension is a long product, so a large column does not overflow int here.
    this.values = dataStructureFactory.allocateIntArray(size * dimension, Initialize.NO_INIT);
  }

  @Override
  public IntArray getBackingArray() {
    return values;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.INTEGER;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public int[] GET(long index) {
    int[] vector = new int[dimension];
    // With dimension 8, element 2 starts at offset 16 and spans offsets 16 to 23.
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      vector[d] = values.get(offset + d);
    }
    return vector;
  }

  @Override
  public void SET(long index, Object value) {
    // Only dimension entries are copied; a shorter array throws ArrayIndexOutOfBoundsException.
    int[] vector = (int[]) value;
    long offset = index * dimension;
    for (int d = 0; d < dimension; d++) {
      values.set(offset + d, vector[d]);
    }
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Each index gets its own copy of the same components.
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
