package oracle.pgx.runtime.util.arrays;

/**
 * Allocates the arrays on the Java heap. Java zeroes new arrays, so every {@link Initialize} mode
 * is met without extra work.
 */
public class OnHeapDataStructureFactory implements DataStructureFactory {

  @Override
  public IntArray allocateIntArray(long length, Initialize initialize) {
    // Any Initialize mode gives zero-filled arrays here, so an unwritten slot reads as 0, or 0.0
    // for floats and doubles.
    return new OnHeapIntArray(length);
  }

  @Override
  public LongArray allocateLongArray(long length, Initialize initialize) {
    return new OnHeapLongArray(length);
  }

  @Override
  public FloatArray allocateFloatArray(long length, Initialize initialize) {
    return new OnHeapFloatArray(length);
  }

  @Override
  public DoubleArray allocateDoubleArray(long length, Initialize initialize) {
    return new OnHeapDoubleArray(length);
  }
}
