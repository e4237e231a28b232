package oracle.pgx.runtime;

/**
 * Checked exception for failures while loading a graph or table.
 */
public class LoaderException extends Exception {

  /**
   * PgxObjectParser throws this for a report whose policy is ERROR.
   */
  public LoaderException(String message) {
    super(message);
  }

  public LoaderException(String message, Throwable cause) {
    super(message, cause);
  }

  public LoaderException(Throwable cause) {
    super(cause);
  }
}
