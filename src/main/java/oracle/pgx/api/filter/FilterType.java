package oracle.pgx.api.filter;

/**
 * Kind of a loading filter: it decides which elements are evaluated; the other kind passes unfiltered.
 */
public enum FilterType {
  /**
   * Only vertices are filtered; edges then load without a filter.
   */
  VERTEX,
  EDGE
}
