package oracle.pgx.common.types;

/**
 * Type of vertex and row keys.
 */
public enum IdType {
  /**
   * These also type VERTEX property values: INTEGER and LONG keep their type, and any other key
   * type gives strings.
   */
  INTEGER,
  LONG,
  STRING
}
