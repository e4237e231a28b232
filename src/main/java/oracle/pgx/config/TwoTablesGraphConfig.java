package oracle.pgx.config;

/**
 * Config of a graph in the TWO_TABLES format: a vertex table and an edge table in a datastore.
 */
public class TwoTablesGraphConfig extends GraphConfig {

  /**
   * Null until set.
   */
  private TwoTablesDatastore datastore;

  public TwoTablesGraphConfig() {
    // Sets the format so callers need not; setFormat can still overwrite it.
    setFormat(Format.TWO_TABLES);
  }

  public TwoTablesDatastore getDatastore() {
    return datastore;
  }

  public TwoTablesGraphConfig setDatastore(TwoTablesDatastore datastore) {
    this.datastore = datastore;
    return this;
  }
}
