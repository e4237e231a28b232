package oracle.pgx.runtime.util.arrays;

/**
 * Allocates the big primitive arrays that graphs, properties and lists are made of.
 */
public interface DataStructureFactory {

  /**
   * Lengths are longs, so arrays may exceed the int range.
   */
  IntArray allocateIntArray(long length, Initialize initialize);

  LongArray allocateLongArray(long length, Initialize initialize);

  FloatArray allocateFloatArray(long length, Initialize initialize);

  DoubleArray allocateDoubleArray(long length, Initialize initialize);
}
