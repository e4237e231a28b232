/*
 * Holds one float per element in a factory FloatArray. The typed set writes the value directly,
 * while SET and fill narrow any Number through floatValue.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * FLOAT column backed by a factory array.
 */
public class FloatProperty extends GmFloatProperty {

  private final long size;

  private FloatArray values;

  public FloatProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // Allocated without initialization, so elements must be written before they are read.
    this.values = dataStructureFactory.allocateFloatArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, float value) {
    values.set(index, value);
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
  public Float GET(long index) {
    return values.get(index);
  }

  /**
   * A Double is narrowed to float, so 0.1 is stored as the nearest float and reads back as 0.1f.
   */
  @Override
  public void SET(long index, Object value) {
    set(index, ((Number) value).floatValue());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Converted once, then written to every index in [fromIndex, toIndex).
    float v = ((Number) value).floatValue();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, v);
    }
  }

  @Override
  public void close() {
    // A repeated close is a no-op because of the null check.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
