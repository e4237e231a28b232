package oracle.pgx.runtime.util.arrays;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.ints.IntBigArrays;

/**
 * On-heap int array of a long length, stored as a fastutil big array.
 */
final class OnHeapIntArray implements IntArray {

  private int[][] array;

  OnHeapIntArray(long length) {
    // A segmented big array, so length may exceed the int range.
    this.array = IntBigArrays.newBigArray(length);
  }

  @Override
  public int get(long index) {
    return BigArrays.get(array, index);
  }

  @Override
  public void set(long index, int value) {
    BigArrays.set(array, index, value);
  }

  @Override
  public void close() {
    // Frees the storage for collection; later get or set throws NullPointerException.
    array = null;
  }
}
