package oracle.pgx.common.types;

/**
 * Kind of a loaded element.
 */
public enum EntityType {
  VERTEX,
  EDGE,
  /**
   * Rows are read through a parser's getNextRow, not as vertices or edges.
   */
  ROW
}
