package oracle.pgx.common.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Conversions between java.time values and the primitive encodings the property columns store.
 */
public final class TemporalTypeUtils {

  private TemporalTypeUtils() {
  }

  /**
   * Epoch milliseconds of the local date-time read as UTC, so the wall-clock fields survive the
   * round trip whatever the JVM's time zone is.
   */
  public static long getMillisFromTimestamp(LocalDateTime timestamp) {
    return timestamp.toInstant(ZoneOffset.UTC).toEpochMilli();
  }
}
