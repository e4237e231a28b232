package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * LongArray that can also be read by address: callers start at {@code getAddressOf(0)} and step by
 * {@link #getIncrement()}, avoiding the index arithmetic of every {@link #get(long)}.
 */
public abstract class UnsafeLongArray implements LongArray {

  /**
   * Address of element index. It is only meaningful to getValueAt of the same array, since each
   * implementation picks its own scheme.
   */
  public abstract long getAddressOf(long index);

  /** Value at an address obtained from getAddressOf (plus multiples of the increment). */
  public abstract long getValueAt(long address);

  /** Address distance between consecutive elements. */
  public abstract long getIncrement();
}
