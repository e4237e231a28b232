package oracle.pgx.config;

/**
 * Where the two tables of a TWO_TABLES graph are stored.
 */
public enum TwoTablesDatastore {
  /**
   * No default: TwoTablesGraphConfig leaves its datastore null until it is set.
   */
  DATABASE,
  FILES
}
