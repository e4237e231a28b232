package oracle.pgx.loaders.api;

/**
 * Exception thrown when an error occurs in a {@code Storer}.
 */
public class StorerException extends Exception {
  /**
   * Wraps an underlying failure so it keeps its cause.
   */
  public StorerException(Throwable cause) {
    super(cause);
  }

  public StorerException(String msg) {
    super(msg);
  }

  public StorerException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
