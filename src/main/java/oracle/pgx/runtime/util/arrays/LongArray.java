package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Big long array addressed by a long index; closing frees it.
 */
public interface LongArray extends MemoryResource {

  /**
   * Valid indices run from 0 to below length().
   */
  long get(long index);

  void set(long index, long value);

  /** Number of elements; ArrayUtils.fillParallel covers [0, length()). */
  long length();
}
