package oracle.pgx.runtime.util;

import it.unimi.dsi.fastutil.BigArrays;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.OnHeapLongArray;
import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper.IntToLongArray;

/**
 * Atomic array updates and off-heap memory figures. This runtime keeps its arrays on the heap, so
 * the off-heap figures are those of the JVM's direct buffers.
 */
public final class UnsafeUtils {

  /**
   * Element handles give atomic access to plain long and int arrays.
   */
  private static final VarHandle LONG_ELEMENT = MethodHandles.arrayElementVarHandle(long[].class);

  private static final VarHandle INT_ELEMENT = MethodHandles.arrayElementVarHandle(int[].class);

  private UnsafeUtils() {
  }

  /**
   * Atomically adds delta to array[index] and returns the previous value. Supports the arrays of
   * OnHeapDataStructureFactory and IntToLongArray (where delta and the result must fit an int).
   */
  public static long atomicFetchAndAdd(LongArray array, long index, long delta) {
    // Splits the big-array index into a segment and an offset within it, as fastutil lays big
    // arrays out.
    int segment = BigArrays.segment(index);
    int displacement = BigArrays.displacement(index);
    if (array instanceof OnHeapLongArray) {
      long[] slots = ((OnHeapLongArray) array).getBigArray()[segment];
      // Atomic add with volatile ordering on the long slot.
      return (long) LONG_ELEMENT.getAndAdd(slots, displacement, delta);
    } else if (array instanceof IntToLongArray) {
      int[] slots = ((IntToLongArray) array).getBigArray()[segment];
      // The delta is cut to an int and the sum wraps in int range; the previous int is widened
      // back.
      return (int) INT_ELEMENT.getAndAdd(slots, displacement, (int) delta);
    }
    throw new IllegalArgumentException("No atomic update for " + array.getClass().getName());
  }

  /** Limit of direct memory: without -XX:MaxDirectMemorySize the JVM uses the maximum heap size. */
  public static long getMaxOffHeapMemory() {
    return Runtime.getRuntime().maxMemory();
  }

  public static long getAvailableOffHeapMemory() {
    return getMaxOffHeapMemory() - getOffHeapSize();
  }

  /** Bytes currently held by the JVM's direct buffers. */
  public static long getOffHeapSize() {
    for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
      if ("direct".equals(pool.getName())) {
        return pool.getMemoryUsed();
      }
    }
    // A JVM reporting no direct pool reads as nothing in use.
    return 0;
  }
}
