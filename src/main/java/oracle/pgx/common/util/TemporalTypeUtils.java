package oracle.pgx.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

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
    // 1970-01-01T00:00:01 gives 1000 in any default zone.
    return timestamp.toInstant(ZoneOffset.UTC).toEpochMilli();
  }

  /**
   * A new format of the pattern each call, as SimpleDateFormat is not thread-safe. It reads UTC,
   * like the java.time properties, so a DATE's millis don't depend on the machine's time zone.
   */
  public static DateFormat createUtcDateFormat(String pattern) {
    SimpleDateFormat result = new SimpleDateFormat(pattern);
    // Without this the JVM's zone would shift the parsed millis; in UTC "1970-01-01" parses to 0.
    result.setTimeZone(TimeZone.getTimeZone("UTC"));
    return result;
  }
}
