/*
 * Keeps one offset time per element as a pair held at the same index of two int arrays: the local
 * time in milliseconds since midnight and the offset in seconds. SET and fill split an OffsetTime
 * into that pair and GET rebuilds it. set writes both arrays, so the two stay in step. Both arrays
 * are allocated together without initialisation, must be written by the caller before reading, and
 * are closed together.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * TIME_WITH_TIMEZONE column: local milliseconds of day and offset seconds in two factory arrays.
 */
public class TimeWithTimezoneProperty extends GmTimeWithTimezoneProperty {

  private final long size;

  private IntArray millisOfDay;

  private IntArray offsetSeconds;

  public TimeWithTimezoneProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.millisOfDay = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
    this.offsetSeconds = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, int millisOfDay, int offsetSeconds) {
    this.millisOfDay.set(index, millisOfDay);
    this.offsetSeconds.set(index, offsetSeconds);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.TIME_WITH_TIMEZONE;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public OffsetTime GET(long index) {
    LocalTime time = LocalTime.ofNanoOfDay(TimeUnit.MILLISECONDS.toNanos(millisOfDay.get(index)));
    // Example: 36,900,000 ms and 7,200 s give 10:15+02:00. The stored offset is reattached as is,
    // and the local time is not shifted to UTC.
    return OffsetTime.of(time, ZoneOffset.ofTotalSeconds(offsetSeconds.get(index)));
  }

  @Override
  public void SET(long index, Object value) {
    OffsetTime time = (OffsetTime) value;
    set(index, millisOfDay(time), time.getOffset().getTotalSeconds());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    OffsetTime time = (OffsetTime) value;
    int millis = millisOfDay(time);
    // Both parts are derived once, then written to each index of [fromIndex, toIndex).
    int offset = time.getOffset().getTotalSeconds();
    for (long i = fromIndex; i < toIndex; i++) {
      set(i, millis, offset);
    }
  }

  @Override
  public void close() {
    // Both arrays are nulled together, so checking one is enough, and a second close does nothing.
    if (millisOfDay != null) {
      millisOfDay.close();
      offsetSeconds.close();
      millisOfDay = null;
      offsetSeconds = null;
    }
  }

  private static int millisOfDay(OffsetTime time) {
    // The offset is left out here because it is stored in its own array.
    return (int) TimeUnit.NANOSECONDS.toMillis(time.toLocalTime().toNanoOfDay());
  }
}
