/*
 * Sets every slot of a LongArray to one value. It hands the range [0, length()) to
 * Parallel.foreach as ForEachLong segments, and each segment writes indices from inclusive to to
 * exclusive.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;

/**
 * Array helpers.
 */
public final class ArrayUtils {

  private ArrayUtils() {
  }

  public static void fillParallel(LongArray array, long value) {
    Parallel.foreach(new ThreadPool.ForEachLong(array.length()) {
      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; i++) {
          array.set(i, value);
        }
      }
    });
  }
}
