package oracle.pgx.runtime.property;

import java.time.LocalDate;

/**
 * LOCAL_DATE column; stores epoch days.
 */
public abstract class GmLocalDateProperty implements GmProperty<LocalDate> {

  /**
   * epochDay is a day count since the epoch, as LocalDate.toEpochDay returns it.
   */
  public abstract void set(long index, int epochDay);
}
