package oracle.pgx.config;

/**
 * How string property values are pooled while loading.
 */
public enum StringPoolingStrategy {
  /** One global indexed pool per string property, shared by all partitions. */
  INDEXED,
  /** Equal strings are stored once in an on-heap pool. */
  ON_HEAP,
  /** No pooling. */
  NONE
}
