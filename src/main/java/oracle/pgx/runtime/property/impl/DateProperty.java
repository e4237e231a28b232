/*
 * Stores each DATE element as a long of epoch milliseconds and converts only at the boundary. set
 * takes the milliseconds directly, SET and fill unwrap a java.util.Date, and GET wraps the stored
 * value in a new Date.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Date;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * DATE column: epoch milliseconds in a factory array.
 */
public class DateProperty extends GmDateProperty {

  private final long size;

  private LongArray values;

  public DateProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    // The array is requested without initialization, so each element has to be written before GET
    // returns a meaningful Date.
    this.values = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, long epochMillis) {
    values.set(index, epochMillis);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.DATE;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Date GET(long index) {
    // A new Date on every read, so a caller that changes the returned object leaves the column
    // untouched.
    return new Date(values.get(index));
  }

  @Override
  public void SET(long index, Object value) {
    set(index, ((Date) value).getTime());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Converted once, then written to every index in [fromIndex, toIndex).
    long epochMillis = ((Date) value).getTime();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, epochMillis);
    }
  }

  @Override
  public void close() {
    // The null check turns a repeated close into a no-op.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
