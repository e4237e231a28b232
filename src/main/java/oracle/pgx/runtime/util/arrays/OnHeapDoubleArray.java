package oracle.pgx.runtime.util.arrays;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.doubles.DoubleBigArrays;

/**
 * On-heap double array of a long length, stored as a fastutil big array.
 */
final class OnHeapDoubleArray implements DoubleArray {

  private double[][] array;

  OnHeapDoubleArray(long length) {
    // A segmented big array, so length may exceed the int range.
    this.array = DoubleBigArrays.newBigArray(length);
  }

  @Override
  public double get(long index) {
    return BigArrays.get(array, index);
  }

  @Override
  public void set(long index, double value) {
    BigArrays.set(array, index, value);
  }

  @Override
  public void close() {
    // Frees the storage for collection; later get or set throws NullPointerException.
    array = null;
  }
}
