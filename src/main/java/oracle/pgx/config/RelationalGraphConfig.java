package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Config of a graph made of vertex tables and edge tables.
 */
public class RelationalGraphConfig extends GraphConfig {

  /**
   * The setter keeps the caller's list itself, with no copy and no check.
   */
  private List<GraphTableConfig> vertexTables = new ArrayList<>();

  /**
   * Each edge table's source and destination names refer to tables in vertexTables by their
   * getName.
   */
  private List<GraphTableConfig> edgeTables = new ArrayList<>();

  /** Vertex tables in load order. */
  public List<GraphTableConfig> getVertexTables() {
    return vertexTables;
  }

  public RelationalGraphConfig setVertexTables(List<GraphTableConfig> vertexTables) {
    this.vertexTables = vertexTables;
    return this;
  }

  /** Edge tables in load order; each names its source and destination vertex tables. */
  public List<GraphTableConfig> getEdgeTables() {
    return edgeTables;
  }

  public RelationalGraphConfig setEdgeTables(List<GraphTableConfig> edgeTables) {
    this.edgeTables = edgeTables;
    return this;
  }
}
