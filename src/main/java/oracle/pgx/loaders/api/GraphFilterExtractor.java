package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;

/**
 * Implemented per loader to pull stream and post filters out of a graph configuration.
 */
public interface GraphFilterExtractor {

  /**
   * Extracts filters from the provided graph configuration.
   *
   * @param config The graph configuration provided to the loader
   * @return Extracted filters
   */
  GraphFilters extractFilters(GraphConfig config);

}
