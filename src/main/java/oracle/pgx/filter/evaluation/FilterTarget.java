package oracle.pgx.filter.evaluation;

/**
 * Where a filter applies.
 */
public enum FilterTarget {
  /** Evaluated per element while the input is read. */
  STREAM,
  /** Applied to the whole graph once it is loaded. */
  SUB_GRAPH
}
