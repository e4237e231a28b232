package oracle.pgx.loaders.location;

import oracle.pgx.config.Format;

/**
 * Where graph data is, for format detection; implementations describe themselves in toString(),
 * which error messages show.
 */
public interface GraphLocation {

  /** The explicit format, or null when the format must be detected from the data. */
  Format getFormat();
}
