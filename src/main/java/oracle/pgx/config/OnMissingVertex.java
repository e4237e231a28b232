package oracle.pgx.config;

/**
 * What happens to an edge whose source or destination vertex was not loaded.
 */
public enum OnMissingVertex {
  /**
   * The default in GraphErrorHandlingConfig: the load stops on such an edge.
   */
  ERROR,
  IGNORE_EDGE,
  CREATE_VERTEX
}
