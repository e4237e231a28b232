/*
 * Keeps one time of day per element as an int of milliseconds since midnight. SET and fill convert
 * a LocalTime to that int and GET converts it back, while set takes the int directly for callers
 * that already have it. The array is allocated without initialisation, so every slot must be
 * written before it is read. close frees the array once and tolerates repeated calls.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * TIME column: milliseconds of day in a factory array (sub-millisecond digits are dropped).
 */
public class TimeProperty extends GmTimeProperty {

  private final long size;

  private IntArray values;

  public TimeProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.values = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, int millisOfDay) {
    values.set(index, millisOfDay);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.TIME;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public LocalTime GET(long index) {
    // Example: 49,530,250 ms becomes 49,530,250,000,000 ns, which is 13:45:30.250.
    return LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(values.get(index)));
  }

  @Override
  public void SET(long index, Object value) {
    set(index, millisOfDay((LocalTime) value));
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Converted once for the whole range; 13:45:30.250 gives 49,530,250 for every index in
    // [fromIndex, toIndex).
    int millisOfDay = millisOfDay((LocalTime) value);
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, millisOfDay);
    }
  }

  @Override
  public void close() {
    // The null check makes a second close a no-op.
    if (values != null) {
      values.close();
      values = null;
    }
  }

  private static int millisOfDay(LocalTime time) {
    // A day has at most 86,399,999 ms, so the narrowing cast to int never loses data.
    return (int) TimeUnit.NANOSECONDS.toMillis(time.toNanoOfDay());
  }
}
