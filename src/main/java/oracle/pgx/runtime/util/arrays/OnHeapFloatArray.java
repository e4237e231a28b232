package oracle.pgx.runtime.util.arrays;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.floats.FloatBigArrays;

/**
 * On-heap float array of a long length, stored as a fastutil big array.
 */
final class OnHeapFloatArray implements FloatArray {

  private float[][] array;

  OnHeapFloatArray(long length) {
    // A segmented big array, so length may exceed the int range.
    this.array = FloatBigArrays.newBigArray(length);
  }

  @Override
  public float get(long index) {
    return BigArrays.get(array, index);
  }

  @Override
  public void set(long index, float value) {
    BigArrays.set(array, index, value);
  }

  @Override
  public void close() {
    // Frees the storage for collection; later get or set throws NullPointerException.
    array = null;
  }
}
