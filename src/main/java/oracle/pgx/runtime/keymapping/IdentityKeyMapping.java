package oracle.pgx.runtime.keymapping;

/**
 * Key mapping of a row table without keys: the key of a row is its index in [0, numRows).
 */
public class IdentityKeyMapping {

  /**
   * Only the row count is kept; identity keys need no storage.
   */
  private final long numRows;

  public IdentityKeyMapping(long numRows) {
    this.numRows = numRows;
  }
}
