package oracle.pgx.runtime.string;

/**
 * Pool mapping strings to dense int indices and back.
 */
public interface IndexedStringPool extends GenericStringPool<Integer> {

  /** Index of s, adding s if absent. */
  int put(String s);

  /**
   * The string for an index that put returned.
   */
  String get(int index);
}
