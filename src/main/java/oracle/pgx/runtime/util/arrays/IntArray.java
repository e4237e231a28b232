package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Big int array addressed by a long index; closing frees it.
 */
public interface IntArray extends MemoryResource {

  /**
   * Valid indices run from 0 to below the allocated length.
   */
  int get(long index);

  void set(long index, int value);
}
