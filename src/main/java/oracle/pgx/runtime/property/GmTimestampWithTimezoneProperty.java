package oracle.pgx.runtime.property;

import java.time.OffsetDateTime;

/**
 * TIMESTAMP_WITH_TIMEZONE column; stores the local date-time as epoch milliseconds at UTC and the zone offset in seconds.
 */
public abstract class GmTimestampWithTimezoneProperty implements GmProperty<OffsetDateTime> {

  /**
   * epochMillis is the local date-time read at UTC; the offset is kept separately.
   */
  public abstract void set(long index, long epochMillis, int offsetSeconds);
}
