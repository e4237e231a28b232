package oracle.pgx.runtime.string;

/**
 * Common view of the string pools; T is the handle a pool hands out for a stored string (the
 * canonical String itself, or an Integer index).
 */
public interface GenericStringPool<T> {

  /** Number of distinct strings in the pool. */
  long size();
}
