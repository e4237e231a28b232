/*
 * Keeps one local date-time per element as a long: its epoch milliseconds, taking the date-time as
 * if it were at UTC. SET and fill convert with UTC and GET converts back with UTC. Values
 * therefore round-trip to the millisecond whatever the JVM's default zone is. set stores an
 * already computed epoch value.
 */
package oracle.pgx.runtime.property.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * TIMESTAMP column: the epoch milliseconds of each local date-time taken at UTC, in a factory
 * array.
 */
public class TimestampProperty extends GmTimestampProperty {

  private final long size;

  private LongArray values;

  public TimestampProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.values = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, long epochMillis) {
    values.set(index, epochMillis);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.TIMESTAMP;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public LocalDateTime GET(long index) {
    // Example: 86,400,000 reads back as 1970-01-02T00:00.
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(values.get(index)), ZoneOffset.UTC);
  }

  @Override
  public void SET(long index, Object value) {
    set(index, ((LocalDateTime) value).toInstant(ZoneOffset.UTC).toEpochMilli());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // Computed once for the whole range, and sub-millisecond digits are dropped here.
    // 1970-01-02T00:00 gives 86,400,000.
    long epochMillis = ((LocalDateTime) value).toInstant(ZoneOffset.UTC).toEpochMilli();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, epochMillis);
    }
  }

  @Override
  public void close() {
    // The null check makes a repeated close harmless.
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
