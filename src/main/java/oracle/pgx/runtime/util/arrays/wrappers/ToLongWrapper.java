package oracle.pgx.runtime.util.arrays.wrappers;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.ints.IntBigArrays;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * LongArray views over narrower storage: values that fit an int take half the memory.
 */
public final class ToLongWrapper {

  private ToLongWrapper() {
  }

  public static LongArray allocateFittingArray(DataStructureFactory dataStructureFactory, long length,
      long minValue, long maxValue, Initialize initialize) {
    // Ints are chosen only when the whole [minValue, maxValue] range fits, so the narrowing in
    // IntToLongArray.set loses nothing. For example, a maxValue of 3_000_000_000 exceeds
    // Integer.MAX_VALUE and gets long storage.
    if (minValue >= Integer.MIN_VALUE && maxValue <= Integer.MAX_VALUE) {
      return new IntToLongArray(dataStructureFactory, length, initialize);
    }
    return dataStructureFactory.allocateLongArray(length, initialize);
  }

  /**
   * LongArray stored as ints; values set must fit an int. It keeps its own int big array (rather
   * than the factory's IntArray) so that UnsafeUtils can update its slots atomically.
   */
  public static class IntToLongArray implements LongArray {

    private final long length;

    private int[][] array;

    public IntToLongArray(DataStructureFactory dataStructureFactory, long length, Initialize initialize) {
      this.length = length;
      this.array = IntBigArrays.newBigArray(length);
    }

    @Override
    public long get(long index) {
      return BigArrays.get(array, index);
    }

    @Override
    public void set(long index, long value) {
      // The cast keeps only the low 32 bits, so a value outside the int range reads back changed.
      BigArrays.set(array, index, (int) value);
    }

    @Override
    public long length() {
      return length;
    }

    /** Backing segments, for the atomic updates of UnsafeUtils. */
    public int[][] getBigArray() {
      return array;
    }

    @Override
    public void close() {
      array = null;
    }
  }
}
