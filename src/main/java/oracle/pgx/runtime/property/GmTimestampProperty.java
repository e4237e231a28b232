package oracle.pgx.runtime.property;

import java.time.LocalDateTime;

/**
 * TIMESTAMP column; stores the epoch milliseconds of the local date-time taken at UTC.
 */
public abstract class GmTimestampProperty implements GmProperty<LocalDateTime> {

  /**
   * epochMillis is the local date-time read as if at UTC, not an instant.
   */
  public abstract void set(long index, long epochMillis);
}
