package oracle.pgx.config;

/**
 * What graph and table configs share for loading their properties.
 */
public interface CommonLoadableConfig {

  /** Separator between the components of vector property values. */
  Character getVectorComponentDelimiter();
}
