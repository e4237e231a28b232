/*
 * Keeps one offset date-time per element as a pair held at the same index of two arrays: the epoch
 * milliseconds of its local date-time read at UTC, and its offset in seconds. The stored
 * milliseconds are the wall-clock reading rather than the instant. GET therefore rebuilds the
 * local date-time at UTC and then reattaches the stored offset. SET and fill split an
 * OffsetDateTime through localEpochMillis, and set writes both arrays at one index.
 */
package oracle.pgx.runtime.property.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * TIMESTAMP_WITH_TIMEZONE column: the local date-time as epoch milliseconds at UTC and the offset
 * seconds, in two factory arrays.
 */
public class TimestampWithTimezoneProperty extends GmTimestampWithTimezoneProperty {

  private final long size;

  private LongArray epochMillis;

  private IntArray offsetSeconds;

  public TimestampWithTimezoneProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.epochMillis = dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT);
    this.offsetSeconds = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, long epochMillis, int offsetSeconds) {
    this.epochMillis.set(index, epochMillis);
    this.offsetSeconds.set(index, offsetSeconds);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.TIMESTAMP_WITH_TIMEZONE;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public OffsetDateTime GET(long index) {
    LocalDateTime local =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis.get(index)), ZoneOffset.UTC);
    // Example: 86,400,000 ms and 7,200 s give back 1970-01-02T00:00+02:00, the value that was
    // stored.
    return OffsetDateTime.of(local, ZoneOffset.ofTotalSeconds(offsetSeconds.get(index)));
  }

  @Override
  public void SET(long index, Object value) {
    OffsetDateTime timestamp = (OffsetDateTime) value;
    set(index, localEpochMillis(timestamp), timestamp.getOffset().getTotalSeconds());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    OffsetDateTime timestamp = (OffsetDateTime) value;
    long millis = localEpochMillis(timestamp);
    // Converted once, so every index in [fromIndex, toIndex) gets the same pair.
    int offset = timestamp.getOffset().getTotalSeconds();
    for (long i = fromIndex; i < toIndex; i++) {
      set(i, millis, offset);
    }
  }

  @Override
  public void close() {
    // Both arrays are released together, so one null check covers both and makes a second close a
    // no-op.
    if (epochMillis != null) {
      epochMillis.close();
      offsetSeconds.close();
      epochMillis = null;
      offsetSeconds = null;
    }
  }

  /** The local date-time without its offset, as the readers store it. */
  private static long localEpochMillis(OffsetDateTime timestamp) {
    // For 1970-01-02T00:00+02:00 this gives 86,400,000, whereas the instant would be 79,200,000.
    return timestamp.toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli();
  }
}
