package oracle.pgx.config;

/**
 * Data format of a graph or table config. Facades match configs on it by identity.
 */
public enum Format {
  /** Property graph in a database: vertices and edges are separate inputs of typed values. */
  PG(true, true),
  /** A vertex table and an edge table in a datastore: separate inputs of typed values. */
  TWO_TABLES(true, true),
  /** Text files, vertices and edges in separate files. */
  CSV(true, false),
  /** Text files, each line holding a vertex together with its outgoing edges. */
  ADJ_LIST(false, false);

  private final boolean verticesAndEdgesSeparated;

  private final boolean propertyConversion;

  /**
   * Separation comes first, conversion second: CSV is separated but only parsed as text.
   */
  Format(boolean verticesAndEdgesSeparated, boolean propertyConversion) {
    this.verticesAndEdgesSeparated = verticesAndEdgesSeparated;
    this.propertyConversion = propertyConversion;
  }

  /**
   * Typed sources can hand over a value of another type than the property's, which is then
   * converted and reported as the error handling says; text is only ever parsed.
   */
  public boolean supportsPropertyConversion() {
    // Only PG and TWO_TABLES convert values.
    return propertyConversion;
  }

  /**
   * ADJ_LIST is the only format that returns false.
   */
  public boolean hasVerticesAndEdgesSeparatedFormat() {
    return verticesAndEdgesSeparated;
  }
}
