package oracle.pgx.common.util;

/**
 * Global constants.
 */
public final class Constants {

  /** Separates the components of a vector value; not a comma, so vectors fit in comma-separated text. */
  public static final char DEFAULT_VECTOR_COMPONENTS_DELIMITER = ';';

  private Constants() {
  }
}
