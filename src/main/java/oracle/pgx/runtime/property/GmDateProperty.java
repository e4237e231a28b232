package oracle.pgx.runtime.property;

import java.util.Date;

/**
 * DATE column; stores epoch milliseconds (UTC).
 */
public abstract class GmDateProperty implements GmProperty<Date> {

  /**
   * Takes epoch milliseconds directly, so no Date object has to be built per value.
   */
  public abstract void set(long index, long epochMillis);
}
