package oracle.pgx.common.types;

/**
 * Data type of a property.
 */
public enum PropertyType {
  BOOLEAN,
  DATE,
  DOUBLE,
  /**
   * A reference type: EDGE values are held as longs, VERTEX values in the type of the vertex keys.
   */
  EDGE,
  FLOAT,
  INTEGER,
  LOCAL_DATE,
  LONG,
  POINT2D,
  RO_STRING_SET,
  STRING,
  TIME,
  TIMESTAMP,
  TIMESTAMP_WITH_TIMEZONE,
  TIME_WITH_TIMEZONE,
  VERTEX;

  /**
   * The java.time types, whose values are parsed with DateTimeFormatter lists. The legacy DATE
   * type is parsed with a java.text.DateFormat instead.
   */
  public boolean isTemporalType() {
    // DATE is left out, as its values go through a DateFormat instead.
    switch (this) {
      case LOCAL_DATE:
      case TIME:
      case TIMESTAMP:
      case TIME_WITH_TIMEZONE:
      case TIMESTAMP_WITH_TIMEZONE:
        return true;
      default:
        return false;
    }
  }
}
