package oracle.pgx.runtime.property;

import java.util.Set;

/**
 * Set-valued column (RO_STRING_SET, e.g. vertex labels): filled element by element, then frozen
 * and optimized into a read-only representation.
 */
public abstract class GmSetProperty<T> implements GmProperty<Set<T>> {

  /** Adds element to the set at index. */
  public abstract void add(long index, T element);

  /** Makes the property read-only: later adds fail. */
  public abstract void freeze();

  /**
   * Returns a compact read-only representation of the values, possibly a new object that
   * replaces this one.
   */
  public abstract GmSetProperty<T> optimize();
}
