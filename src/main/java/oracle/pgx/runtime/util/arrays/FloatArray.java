package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.MemoryResource;

/**
 * Big float array addressed by a long index; closing frees it.
 */
public interface FloatArray extends MemoryResource {

  /**
   * Valid indices run from 0 to below the allocated length.
   */
  float get(long index);

  void set(long index, float value);
}
