package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Big double array addressed by a long index; closing frees it.
 */
public interface DoubleArray extends MemoryResource {

  /**
   * Valid indices run from 0 to below the allocated length.
   */
  double get(long index);

  void set(long index, double value);
}
