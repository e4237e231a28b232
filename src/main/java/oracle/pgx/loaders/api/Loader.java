package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to load a graph from various data sources into memory
 *
 */
public interface Loader extends AutoCloseable {
  /**
   * A single logger is shared by the static delta-updater helpers.
   */
  Logger LOG = LoggerFactory.getLogger(Loader.class);

  /**
   * Give a hint to the loader whether the resulting graph will win from applying a semi sort over the edges
   *
   * @param doSemiSort flag indicating if doing a semi-sort would be beneficial.
   */
  void doSemiSort(boolean doSemiSort);

  /**
   * Give a hint to the loader that the resulting graph should contain reverse edges.
   *
   * @param createReverseEdges flag indicating if the loaded graph should contain reverse edges.
   */
  void createReverseEdges(boolean createReverseEdges);

  /**
   * Give a hint to the loader that the resulting graph should create undirected edges.
   *
   * @param makeUndirected flag indicating if the loaded graph should be undirected.
   */
  void makeUndirected(boolean makeUndirected);

  /**
   * Returns the version or snapshot ID of the data source.
   *
   * @return a string which describes the data source version
   * @throws LoaderException if the source version could not be derived for the data source
   */
  String getDataSourceVersion() throws LoaderException;

  /**
   * Runs the loader to read the source and generate a graph using the specified options and return the graph.
   *
   * @return the graph
   * @throws LoaderException if an error occurs in the loading process. See the error message for details.
   */
  GmGraphWithProperties loadGraphAndProperties() throws LoaderException;

  /**
   * Narrows AutoCloseable.close to LoaderException so callers need not catch a plain Exception.
   */
  @Override
  void close() throws LoaderException;

  /**
   * Try to initialize the delta loading facility for the given table. The call does nothing if the table's loader
   * facade does not support delta updates.
   *
   * @param tableConfig configuration of graph table
   * @param dataVersion version of data to use for initializing the delta updater facility
   */
  static void initializeTableDeltaUpdater(GraphTableConfig tableConfig, String dataVersion) {
    final TableLoaderFacade facade = TableIo.findFacade(tableConfig);
    if (facade.supportsDeltaUpdate(tableConfig)) {
      LOG.info("initialize delta deltaUpdater with version {}", dataVersion);
      DeltaUpdater deltaUpdater = facade.getUpdater(tableConfig);
      deltaUpdater.initialize(dataVersion);
    }
  }

  /**
   * Vertex table updaters are initialized before edge table updaters, all with the same data
   * version.
   */
  static void initializeDeltaUpdatersRelationalGraph(RelationalGraphConfig graphConfig, String dataVersion) {
    graphConfig.getVertexTables().forEach(vertexTableConfig -> initializeTableDeltaUpdater(vertexTableConfig, dataVersion));
    graphConfig.getEdgeTables().forEach(edgeTableConfig -> initializeTableDeltaUpdater(edgeTableConfig, dataVersion));
  }

  static void initializeDeltaUpdatersHomogeneousGraph(GraphConfig graphConfig, String dataVersion) {
    LoaderFacade facade = GraphIo.findFacade(graphConfig);
    if (facade.supportsDeltaUpdate(graphConfig)) {
      LOG.info("initialize delta deltaUpdater with version {}", dataVersion);
      DeltaUpdater deltaUpdater = facade.getUpdater(graphConfig);
      deltaUpdater.initialize(dataVersion);
    }
  }

  /**
   * Relational configs get one updater per table. Every other config gets a single updater for the
   * whole graph.
   */
  static void initializeDeltaUpdaters(GraphConfig graphConfig, String dataVersion) {
    if (graphConfig instanceof RelationalGraphConfig) {
      initializeDeltaUpdatersRelationalGraph((RelationalGraphConfig) graphConfig, dataVersion);
    } else {
      initializeDeltaUpdatersHomogeneousGraph(graphConfig, dataVersion);
    }
  }
}
