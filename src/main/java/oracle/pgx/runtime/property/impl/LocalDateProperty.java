/*
 * Stores each LOCAL_DATE element as an int count of days since the epoch. SET and fill convert a
 * LocalDate with toEpochDay, GET rebuilds one with LocalDate.ofEpochDay, and set accepts the day
 * count directly.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalDate;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * LOCAL_DATE column: epoch days in a factory array.
 */
public class LocalDateProperty extends GmLocalDateProperty {

  private final long size;

  private IntArray values;

  public LocalDateProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // Allocated without initialization, so each day count must be written before GET reads it.
    this.values = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, int epochDay) {
    values.set(index, epochDay);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.LOCAL_DATE;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public LocalDate GET(long index) {
    // Day 0 reads back as the epoch date, and negative counts as earlier dates.
    return LocalDate.ofEpochDay(values.get(index));
  }

  /**
   * toEpochDay returns a long, and Math.toIntExact throws ArithmeticException for dates more than
   * about 5.8 million years from the epoch rather than storing a wrapped value.
   */
  @Override
  public void SET(long index, Object value) {
    set(index, Math.toIntExact(((LocalDate) value).toEpochDay()));
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Checked and converted once, so an out-of-range date fails before any element is written.
    int epochDay = Math.toIntExact(((LocalDate) value).toEpochDay());
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, epochDay);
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
