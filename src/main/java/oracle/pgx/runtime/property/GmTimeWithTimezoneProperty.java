package oracle.pgx.runtime.property;

import java.time.OffsetTime;

/**
 * TIME_WITH_TIMEZONE column; stores local milliseconds of day and the zone offset in seconds.
 */
public abstract class GmTimeWithTimezoneProperty implements GmProperty<OffsetTime> {

  /**
   * offsetSeconds is the zone offset; for example, +02:00 is 7200.
   */
  public abstract void set(long index, int millisOfDay, int offsetSeconds);
}
