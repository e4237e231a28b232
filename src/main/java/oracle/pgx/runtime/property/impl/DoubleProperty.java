/*
 * Holds one double per element in a factory DoubleArray. The typed set writes the value directly,
 * while SET and fill accept any Number and convert it through doubleValue.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * DOUBLE column backed by a factory array.
 */
public class DoubleProperty extends GmDoubleProperty {

  private final long size;

  private DoubleArray values;

  public DoubleProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // Allocated without initialization, so elements must be written before they are read.
    this.values = dataStructureFactory.allocateDoubleArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, double value) {
    values.set(index, value);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DOUBLE;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Double GET(long index) {
    return values.get(index);
  }

  /**
   * Any Number is accepted: an Integer 3 is stored as 3.0, and a null value throws
   * NullPointerException.
   */
  @Override
  public void SET(long index, Object value) {
    set(index, ((Number) value).doubleValue());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    double v = ((Number) value).doubleValue();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, v);
    }
  }

  @Override
  public void close() {
    // Guards against a repeated close; after close, set and GET throw NullPointerException.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
