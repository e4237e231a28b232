package oracle.pgx.runtime.property;

import java.time.LocalTime;

/**
 * TIME column; stores milliseconds of day.
 */
public abstract class GmTimeProperty implements GmProperty<LocalTime> {

  /**
   * For a valid local time, millisOfDay lies in 0 to 86,399,999.
   */
  public abstract void set(long index, int millisOfDay);
}
