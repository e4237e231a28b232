package oracle.pgx.runtime;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalQuery;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.OnMismatch;
import oracle.pgx.runtime.string.StringPool;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the raw values a parser hands over into values of one property's type.
 * <ul>
 * <li>A String is parsed: numbers as Java literals, booleans as "true"/"false" (any case), DATE
 * with the DateFormat of {@link #setDateFormat}, the java.time types with the formatters of
 * {@link #setDateTimeFormats} (tried in order; none = the type's ISO format), POINT2D as WKT
 * text "POINT(x y)".</li>
 * <li>A value of the property's type passes through; a value of another convertible type (a
 * narrower number, a java.sql / java.util date for a temporal type...) is converted and reported
 * as a type conversion.</li>
 * <li>null, and for non-string types the empty String, is a missing value: the default is
 * returned without a report (null for LocalDate, LocalTime and LocalDateTime, whose callers then
 * use the default).</li>
 * <li>Anything else is a type mismatch: reported per policy, then the default is returned.</li>
 * </ul>
 */
public class PgxObjectParser {

  private static final Logger LOG = LoggerFactory.getLogger(PgxObjectParser.class);

  /**
   * Matches the whole string, so extra text before or after the point is a mismatch. The
   * coordinates may be any non-space tokens; parseDouble checks them.
   */
  private static final Pattern WKT_POINT =
      Pattern.compile("\\s*POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);

  private final String propertyName;
  private final UnboxedDefaultValue defVal;
  private final ErrorHandlingConfig errorHandlingConfig;
  private DateFormat dateFormat;
  private List<DateTimeFormatter> dateTimeFormats;

  public PgxObjectParser(String propertyName, UnboxedDefaultValue defVal, ErrorHandlingConfig errorHandlingConfig) {
    this.propertyName = propertyName;
    this.defVal = defVal;
    this.errorHandlingConfig = errorHandlingConfig;
  }

  public void setDateFormat(DateFormat dateFormat) {
    this.dateFormat = dateFormat;
  }

  /**
   * @param formats formatters tried in order; null or empty means the ISO format of the parsed type
   */
  public void setDateTimeFormats(List<DateTimeFormatter> formats) {
    // An empty list is stored as null, so parseTemporal falls back to the ISO format.
    this.dateTimeFormats = formats == null || formats.isEmpty() ? null : formats;
  }

  /**
   * Java escape sequences (backslash n, t, quote, backslash, unicode...) are resolved; a null value
   * gives the default string, any other object its String form (reported as a conversion).
   */
  @SuppressWarnings("deprecation") // the JDK's String.translateEscapes rejects unknown escapes
  public String parseToUnescapedString(Object o, long lineNumber) throws LoaderException {
    if (o instanceof String) {
      String s = (String) o;
      // A string without a backslash is returned as is. The empty String is kept as a value here,
      // not treated as missing.
      return s.indexOf('\\') < 0 ? s : StringEscapeUtils.unescapeJava(s);
    }
    if (o == null) {
      return defVal.getString();
    }
    return converted(String.class, o, o.toString(), lineNumber);
  }

  public double parseToDouble(Object o, long lineNumber) throws LoaderException {
    // The exact type comes first, so a value already of the property's type is never reported as a
    // conversion.
    if (o instanceof Double) {
      return (Double) o;
    }
    // Tested before parsing, so "" gives the default rather than a mismatch.
    if (isMissing(o)) {
      return defVal.getDouble();
    }
    if (o instanceof String) {
      try {
        // parseDouble also takes surrounding whitespace, NaN, Infinity and a trailing d or f.
        return Double.parseDouble((String) o);
      } catch (NumberFormatException e) {
        return mismatch(Double.class, o, defVal.getDouble(), lineNumber);
      }
    }
    // Any Number is accepted, including a Long that loses precision as a double.
    if (o instanceof Number) {
      return converted(Double.class, o, ((Number) o).doubleValue(), lineNumber);
    }
    return mismatch(Double.class, o, defVal.getDouble(), lineNumber);
  }

  public boolean parseToBoolean(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    if (isMissing(o)) {
      return defVal.getBoolean();
    }
    // Only the two words are accepted; Boolean.parseBoolean alone would read every other string as
    // false.
    if (o instanceof String && ("true".equalsIgnoreCase((String) o) || "false".equalsIgnoreCase((String) o))) {
      return Boolean.parseBoolean((String) o);
    }
    return mismatch(Boolean.class, o, defVal.getBoolean(), lineNumber);
  }

  public float parseToFloat(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Float) {
      return (Float) o;
    }
    if (isMissing(o)) {
      return defVal.getFloat();
    }
    if (o instanceof String) {
      try {
        return Float.parseFloat((String) o);
      } catch (NumberFormatException e) {
        return mismatch(Float.class, o, defVal.getFloat(), lineNumber);
      }
    }
    if (o instanceof Number) {
      return converted(Float.class, o, ((Number) o).floatValue(), lineNumber);
    }
    return mismatch(Float.class, o, defVal.getFloat(), lineNumber);
  }

  public long parseToLong(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Long) {
      return (Long) o;
    }
    if (isMissing(o)) {
      return defVal.getLong();
    }
    if (o instanceof String) {
      try {
        // parseLong takes no whitespace and no decimal point, so "1.0" is a mismatch.
        return Long.parseLong((String) o);
      } catch (NumberFormatException e) {
        return mismatch(Long.class, o, defVal.getLong(), lineNumber);
      }
    }
    // Only narrower integral types are converted; a Double or BigInteger is a mismatch even when
    // it is whole.
    if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
      return converted(Long.class, o, ((Number) o).longValue(), lineNumber);
    }
    return mismatch(Long.class, o, defVal.getLong(), lineNumber);
  }

  public int parseToInt(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Integer) {
      return (Integer) o;
    }
    if (isMissing(o)) {
      return defVal.getInt();
    }
    if (o instanceof String) {
      try {
        return Integer.parseInt((String) o);
      } catch (NumberFormatException e) {
        return mismatch(Integer.class, o, defVal.getInt(), lineNumber);
      }
    }
    // a wider integral value is taken only when it fits
    if ((o instanceof Long || o instanceof Short || o instanceof Byte)
        && ((Number) o).longValue() == ((Number) o).intValue()) {
      // Example: 3000000000L has intValue -1294967296, which is unequal, so the value is a
      // mismatch.
      return converted(Integer.class, o, ((Number) o).intValue(), lineNumber);
    }
    return mismatch(Integer.class, o, defVal.getInt(), lineNumber);
  }

  public Date parseToDate(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Date) {
      return (Date) o;
    }
    if (isMissing(o)) {
      return defVal.getDate();
    }
    if (o instanceof String) {
      try {
        // DateFormat.parse(String) may stop after a valid prefix and ignore the rest of the text.
        return dateFormat.parse((String) o);
      } catch (ParseException e) {
        return mismatch(Date.class, o, defVal.getDate(), lineNumber);
      }
    }
    LocalDateTime timestamp = toLocalDateTime(o);
    // Other types go through LocalDateTime; a value without a date-time gives null and so a
    // mismatch.
    Date date = timestamp == null ? null : new Date(TemporalTypeUtils.getMillisFromTimestamp(timestamp));
    return convertedOrMismatch(Date.class, o, date, defVal.getDate(), lineNumber);
  }

  /**
   * @return the timestamp, or null for "use the default"
   */
  public LocalDateTime parseToLocalDateTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalDateTime) {
      return (LocalDateTime) o;
    }
    if (isMissing(o)) {
      // null rather than defVal: the callers apply the default themselves.
      return null;
    }
    if (o instanceof String) {
      return parseTemporal(o, LocalDateTime::from, DateTimeFormatter.ISO_LOCAL_DATE_TIME, LocalDateTime.class, null,
          lineNumber);
    }
    return convertedOrMismatch(LocalDateTime.class, o, toLocalDateTime(o), null, lineNumber);
  }

  /**
   * @return the date, or null for "use the default"
   */
  public LocalDate parseToLocalDate(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalDate) {
      return (LocalDate) o;
    }
    if (isMissing(o)) {
      return null;
    }
    if (o instanceof String) {
      return parseTemporal(o, LocalDate::from, DateTimeFormatter.ISO_LOCAL_DATE, LocalDate.class, null, lineNumber);
    }
    LocalDateTime timestamp = toLocalDateTime(o);
    return convertedOrMismatch(LocalDate.class, o, timestamp == null ? null : timestamp.toLocalDate(), null,
        lineNumber);
  }

  /**
   * @return the time, or null for "use the default"
   */
  public LocalTime parseToLocalTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof LocalTime) {
      return (LocalTime) o;
    }
    if (isMissing(o)) {
      return null;
    }
    if (o instanceof String) {
      return parseTemporal(o, LocalTime::from, DateTimeFormatter.ISO_LOCAL_TIME, LocalTime.class, null, lineNumber);
    }
    LocalDateTime timestamp = toLocalDateTime(o);
    // OffsetTime has no date, so it is handled apart from the date-time path; its wall-clock time
    // is kept and the offset dropped.
    LocalTime time = o instanceof OffsetTime ? ((OffsetTime) o).toLocalTime()
        : timestamp == null ? null : timestamp.toLocalTime();
    return convertedOrMismatch(LocalTime.class, o, time, null, lineNumber);
  }

  /**
   * Never null: the callers store the value as is.
   */
  public OffsetTime parseToOffsetTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof OffsetTime) {
      return (OffsetTime) o;
    }
    if (isMissing(o)) {
      return defVal.getTimeWithTimezone();
    }
    if (o instanceof String) {
      // The default is also what a string that no format parses falls back to.
      return parseTemporal(o, OffsetTime::from, DateTimeFormatter.ISO_OFFSET_TIME, OffsetTime.class,
          defVal.getTimeWithTimezone(), lineNumber);
    }
    // Only OffsetDateTime converts; a LocalTime has no offset and is a mismatch.
    OffsetTime time = o instanceof OffsetDateTime ? ((OffsetDateTime) o).toOffsetTime() : null;
    return convertedOrMismatch(OffsetTime.class, o, time, defVal.getTimeWithTimezone(), lineNumber);
  }

  /**
   * Never null: the callers store the value as is. Values without an offset are taken at UTC.
   */
  public OffsetDateTime parseToOffsetDateTime(Object o, long lineNumber) throws LoaderException {
    if (o instanceof OffsetDateTime) {
      return (OffsetDateTime) o;
    }
    if (isMissing(o)) {
      return defVal.getTimestampWithTimezone();
    }
    if (o instanceof String) {
      return parseTemporal(o, OffsetDateTime::from, DateTimeFormatter.ISO_OFFSET_DATE_TIME, OffsetDateTime.class,
          defVal.getTimestampWithTimezone(), lineNumber);
    }
    LocalDateTime timestamp = toLocalDateTime(o);
    // A ZonedDateTime keeps its own offset; every other value is taken at UTC. Example: a
    // LocalDateTime of 10:00 becomes 10:00Z.
    OffsetDateTime value = o instanceof ZonedDateTime ? ((ZonedDateTime) o).toOffsetDateTime()
        : timestamp == null ? null : timestamp.atOffset(ZoneOffset.UTC);
    return convertedOrMismatch(OffsetDateTime.class, o, value, defVal.getTimestampWithTimezone(), lineNumber);
  }

  /**
   * Text form: WKT "POINT(x y)", x being the longitude and y the latitude.
   */
  public Point2D parseToPoint2D(Object o, long lineNumber) throws LoaderException {
    if (o instanceof Point2D) {
      return (Point2D) o;
    }
    if (isMissing(o)) {
      return defVal.getPoint();
    }
    if (o instanceof String) {
      Matcher matcher = WKT_POINT.matcher((String) o);
      // A parseDouble failure falls through to the same mismatch as a string that does not match.
      if (matcher.matches()) {
        try {
          return new Point2D(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
        } catch (NumberFormatException e) {
          // reported below
        }
      }
    }
    return mismatch(Point2D.class, o, defVal.getPoint(), lineNumber);
  }

  /**
   * A collection (such as a vertex's label set) gives the set of its elements' String forms, a
   * String the set holding only it; null gives the default set.
   */
  public Set<String> parseToStringSet(Object o, boolean usePool, StringPool stringPool, long lineNumber)
      throws LoaderException {
    // Only null is missing here: an empty String gives a set holding the empty String.
    if (o == null) {
      return defVal.getStringSet();
    }
    if (o instanceof String) {
      // Set.of is immutable, while the collection branch returns a mutable HashSet.
      return Set.of(usePool ? stringPool.store((String) o) : (String) o);
    }
    if (o instanceof Collection) {
      Set<String> set = new HashSet<>();
      for (Object element : (Collection<?>) o) {
        // Elements with equal String forms collapse into one entry.
        String s = element.toString();
        set.add(usePool ? stringPool.store(s) : s);
      }
      return set;
    }
    return mismatch(Set.class, o, defVal.getStringSet(), lineNumber);
  }

  /**
   * The String form of a label value; splitting and pooling are left to the caller.
   */
  public String parseToVertexLabels(Object o, long lineNumber) throws LoaderException {
    // A value of any type is taken by its String form, without a conversion report.
    return o.toString();
  }

  public void onVectorLengthMismatch(int expectedDimension, int actualDimension, Object value, long lineNumber)
      throws LoaderException {
    report(errorHandlingConfig.onVectorLengthMismatch, errorHandlingConfig.vectorLengthMismatchLogged,
        "VECTOR_LENGTH_MISMATCH", lineNumber, value, actualDimension, expectedDimension);
  }

  public void onTypeMismatch(Class<?> expectedType, Class<?> actualType, Object value, long lineNumber)
      throws LoaderException {
    report(errorHandlingConfig.onTypeMismatch, errorHandlingConfig.typeMismatchLogged, "PROPERTY_TYPE_MISMATCH",
        lineNumber, value, actualType.getSimpleName(), expectedType.getSimpleName());
  }

  public void onTypeConversion(Class<?> targetType, Class<?> sourceType, Object value, long lineNumber)
      throws LoaderException {
    report(errorHandlingConfig.onTypeConversion, errorHandlingConfig.typeConversionLogged,
        "PROPERTY_TYPE_CONVERSION", lineNumber, value, sourceType.getSimpleName(), targetType.getSimpleName());
  }

  /**
   * Message arguments: property name, line number, then the given details.
   */
  private void report(OnMismatch policy, AtomicBoolean logged, String key, long lineNumber, Object... details)
      throws LoaderException {
    // A null policy turns off this kind of report; the silent config uses it for conversions.
    if (policy == null) {
      return;
    }
    // Example: two details give args [propertyName, lineNumber, detail1, detail2].
    Object[] args = new Object[details.length + 2];
    args[0] = propertyName;
    args[1] = lineNumber;
    System.arraycopy(details, 0, args, 2, details.length);
    switch (policy) {
      case ERROR:
        // ERROR ends the load with a checked exception instead of returning the default.
        throw new LoaderException(ErrorMessages.getMessage(key, args));
      case LOG_WARN:
        LOG.warn(ErrorMessages.getMessage(key, args));
        break;
      case LOG_WARN_ONCE:
        // compareAndSet lets only one of the threads sharing this config log, even under
        // concurrent loading.
        if (logged.compareAndSet(false, true)) {
          LOG.warn("{} (further such cases of this property are not logged)", ErrorMessages.getMessage(key, args));
        }
        break;
      default:
        break;
    }
  }

  private static boolean isMissing(Object o) {
    // Only the exact empty String counts as missing; a string of spaces goes to the parser.
    return o == null || "".equals(o);
  }

  private <T> T mismatch(Class<?> expectedType, Object o, T defaultValue, long lineNumber) throws LoaderException {
    // o is never null here, because every caller handles null first.
    onTypeMismatch(expectedType, o.getClass(), o, lineNumber);
    return defaultValue;
  }

  private <T> T converted(Class<?> targetType, Object o, T value, long lineNumber) throws LoaderException {
    onTypeConversion(targetType, o.getClass(), o, lineNumber);
    return value;
  }

  /**
   * @param value the converted value, null if o could not be converted
   */
  private <T> T convertedOrMismatch(Class<?> targetType, Object o, T value, T defaultValue, long lineNumber)
      throws LoaderException {
    // A null converted value means that no conversion applies.
    return value == null ? mismatch(targetType, o, defaultValue, lineNumber)
        : converted(targetType, o, value, lineNumber);
  }

  private <T> T parseTemporal(Object o, TemporalQuery<T> query, DateTimeFormatter isoFormat, Class<T> type,
      T defaultValue, long lineNumber) throws LoaderException {
    // Each formatter must consume the whole text; the first one that does wins.
    for (DateTimeFormatter format : dateTimeFormats == null ? List.of(isoFormat) : dateTimeFormats) {
      try {
        // A formatter whose fields cannot make the type, such as a date-only pattern for
        // LocalDateTime, also fails here, and the next one is tried.
        return format.parse((String) o, query);
      } catch (DateTimeParseException e) {
        // try the next format
      }
    }
    return mismatch(type, o, defaultValue, lineNumber);
  }

  /**
   * Date-time of a typed temporal value, null if it has none. JDBC types keep their wall-clock
   * fields (as their own conversions do), other java.util.Date instants are read at UTC.
   */
  private static LocalDateTime toLocalDateTime(Object o) {
    if (o instanceof LocalDateTime) {
      return (LocalDateTime) o;
    } else if (o instanceof Timestamp) {
      return ((Timestamp) o).toLocalDateTime();
    } else if (o instanceof java.sql.Date) {
      // java.sql.Date and Time must come before java.util.Date, because their toInstant throws
      // UnsupportedOperationException.
      return ((java.sql.Date) o).toLocalDate().atStartOfDay();
    } else if (o instanceof Time) {
      // Time has no date, so it is placed on LocalDate.EPOCH.
      return ((Time) o).toLocalTime().atDate(LocalDate.EPOCH);
    } else if (o instanceof Date) {
      // Read at UTC, so the result does not depend on the JVM's default zone.
      return LocalDateTime.ofInstant(((Date) o).toInstant(), ZoneOffset.UTC);
    } else if (o instanceof LocalDate) {
      return ((LocalDate) o).atStartOfDay();
    } else if (o instanceof OffsetDateTime) {
      // The offset is dropped and the local wall-clock fields are kept.
      return ((OffsetDateTime) o).toLocalDateTime();
    } else if (o instanceof ZonedDateTime) {
      return ((ZonedDateTime) o).toLocalDateTime();
    }
    return null;
  }

  /**
   * Error-handling policies of one property. The readers make one per property and partition, so
   * LOG_WARN_ONCE logs once per property and partition.
   */
  public static class ErrorHandlingConfig {

    private final OnMismatch onTypeMismatch;
    private final OnMismatch onVectorLengthMismatch;
    /** null: conversions are not reported. */
    private final OnMismatch onTypeConversion;
    private final AtomicBoolean typeMismatchLogged = new AtomicBoolean();
    private final AtomicBoolean vectorLengthMismatchLogged = new AtomicBoolean();
    private final AtomicBoolean typeConversionLogged = new AtomicBoolean();

    private ErrorHandlingConfig(OnMismatch onTypeMismatch, OnMismatch onVectorLengthMismatch,
        OnMismatch onTypeConversion) {
      this.onTypeMismatch = onTypeMismatch;
      this.onVectorLengthMismatch = onVectorLengthMismatch;
      this.onTypeConversion = onTypeConversion;
    }

    public static ErrorHandlingConfig createGraphErrorHandlingConfig(GraphErrorHandlingConfig config) {
      return new ErrorHandlingConfig(config.getOnTypeMismatch(), config.getOnVectorLengthMismatch(),
          config.getOnPropTypeConversion());
    }

    /**
     * For formats that only parse text, where every value is "converted" from a String.
     */
    public static ErrorHandlingConfig createSilentGraphErrorHandlingConfig(GraphErrorHandlingConfig config) {
      return new ErrorHandlingConfig(config.getOnTypeMismatch(), config.getOnVectorLengthMismatch(), null);
    }
  }
}
