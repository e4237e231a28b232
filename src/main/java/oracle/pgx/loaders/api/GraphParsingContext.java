package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.LoaderException;

/**
 * Context with the necessary information for parsing a graph.
 * It holds the graph configuration and is initialized per vertex and edge batch.
 */
public abstract class GraphParsingContext<ConfigType extends GraphConfig> {

  private final ConfigType graphConfig;

  public GraphParsingContext(ConfigType graphConfig) {
    this.graphConfig = graphConfig;
  }

  public ConfigType getGraphConfig() {
    return graphConfig;
  }

  /**
   * This must run before the partition counts are read; GraphLoadingContext reads them right after
   * calling it.
   */
  public abstract void initialize(FilterContext filterContext) throws LoaderException;

  public abstract int getNumVertexPartitions() throws LoaderException;

  public abstract int getNumEdgePartitions() throws LoaderException;

  /**
   * A batch covers partitions batchStart through batchStart + batchSize - 1.
   */
  public abstract void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException;

  public abstract void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException;
}
