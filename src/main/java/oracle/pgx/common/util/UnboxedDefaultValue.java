package oracle.pgx.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * A property's default value, converted once so that the readers' addDefault() calls only read a
 * field. The value must already be of the property's Java type (any Number for the numeric types);
 * a null value stands for the type's natural default: 0, false, the empty string, the empty set,
 * the point (0, 0) and 1970-01-01T00:00 (UTC) for the date and time types.
 */
public class UnboxedDefaultValue {

  private final Object value;
  private final long longValue;
  private final int intValue;
  private final double doubleValue;
  private final float floatValue;
  private final boolean booleanValue;

  public UnboxedDefaultValue(PropertyType type, Object value) {
    this(type, null, value);
  }

  /**
   * @param vertexKeyType key type of the graph's vertices; types a VERTEX default (only read for
   *     VERTEX)
   */
  public UnboxedDefaultValue(PropertyType type, IdType vertexKeyType, Object value) {
    // vertexKeyType is read only for VERTEX, so the two-argument constructor serves every other
    // type.
    PropertyType valueType = getValueType(type, vertexKeyType);
    this.value = value == null ? getNaturalDefault(valueType) : value;
    boolean numeric = valueType == PropertyType.INTEGER || valueType == PropertyType.LONG
        || valueType == PropertyType.FLOAT || valueType == PropertyType.DOUBLE;
    // Any Number is accepted and narrowed: a Long of 3000000000 reads -1294967296 through getInt.
    // Non-numeric types read 0.
    Number number = numeric ? (Number) this.value : 0;
    longValue = number.longValue();
    intValue = number.intValue();
    doubleValue = number.doubleValue();
    floatValue = number.floatValue();
    // Short-circuits so the Boolean cast runs only for BOOLEAN; every other type reads false.
    booleanValue = valueType == PropertyType.BOOLEAN && (Boolean) this.value;
  }

  /**
   * Type whose values the property holds: edge references are longs, vertex references have the
   * type of the vertex keys.
   */
  private static PropertyType getValueType(PropertyType type, IdType vertexKeyType) {
    if (type == PropertyType.EDGE) {
      // Edge references are held as longs, so their default is numeric.
      return PropertyType.LONG;
    }
    if (type != PropertyType.VERTEX) {
      return type;
    }
    switch (vertexKeyType) {
      case INTEGER:
        return PropertyType.INTEGER;
      case LONG:
        return PropertyType.LONG;
      default:
        return PropertyType.STRING;
    }
  }

  private static Object getNaturalDefault(PropertyType type) {
    switch (type) {
      case BOOLEAN:
        return Boolean.FALSE;
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
        // One Integer 0 serves every numeric type, as the constructor reads it as a Number.
        return 0;
      case STRING:
        return "";
      case RO_STRING_SET:
        return Collections.emptySet();
      case DATE:
        return new Date(0);
      case LOCAL_DATE:
        return LocalDate.EPOCH;
      case TIME:
        return LocalTime.MIDNIGHT;
      case TIMESTAMP:
        // 1970-01-01T00:00, which getMillisFromTimestamp maps to 0.
        return LocalDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT);
      case TIME_WITH_TIMEZONE:
        return OffsetTime.of(LocalTime.MIDNIGHT, ZoneOffset.UTC);
      case TIMESTAMP_WITH_TIMEZONE:
        return OffsetDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT, ZoneOffset.UTC);
      case POINT2D:
        return new Point2D(0, 0);
      default:
        return null;
    }
  }

  /**
   * The cast getters throw ClassCastException when the value has another type, such as getString
   * on an INTEGER property.
   */
  public String getString() {
    return (String) value;
  }

  public double getDouble() {
    return doubleValue;
  }

  public boolean getBoolean() {
    return booleanValue;
  }

  public float getFloat() {
    return floatValue;
  }

  public long getLong() {
    return longValue;
  }

  public int getInt() {
    return intValue;
  }

  public Date getDate() {
    return (Date) value;
  }

  public Point2D getPoint() {
    return (Point2D) value;
  }

  public LocalDateTime getTimestamp() {
    return (LocalDateTime) value;
  }

  public LocalDate getLocalDate() {
    return (LocalDate) value;
  }

  public LocalTime getTime() {
    return (LocalTime) value;
  }

  public OffsetTime getTimeWithTimezone() {
    return (OffsetTime) value;
  }

  public OffsetDateTime getTimestampWithTimezone() {
    return (OffsetDateTime) value;
  }

  @SuppressWarnings("unchecked")
  public Set<String> getStringSet() {
    return (Set<String>) value;
  }
}
