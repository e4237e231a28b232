package oracle.pgx.runtime.util.arrays;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.longs.LongBigArrays;

import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;

/**
 * On-heap long array of a long length, stored as a fastutil big array. Its "addresses" are plain
 * indices (stride 1), which is all the address-walking callers need.
 */
public final class OnHeapLongArray extends UnsafeLongArray {

  private final long length;

  private long[][] array;

  OnHeapLongArray(long length) {
    this.length = length;
    // newBigArray splits the length across segments, so lengths above Integer.MAX_VALUE fit. Every
    // slot starts at zero.
    this.array = LongBigArrays.newBigArray(length);
  }

  @Override
  public long get(long index) {
    return BigArrays.get(array, index);
  }

  @Override
  public void set(long index, long value) {
    BigArrays.set(array, index, value);
  }

  @Override
  public long length() {
    return length;
  }

  @Override
  public long getAddressOf(long index) {
    // Addresses are plain indices, so getValueAt(getAddressOf(i) + k * getIncrement()) reads
    // element i + k.
    return index;
  }

  @Override
  public long getValueAt(long address) {
    return get(address);
  }

  @Override
  public long getIncrement() {
    return 1;
  }

  /** Backing segments, for the atomic updates of UnsafeUtils. */
  public long[][] getBigArray() {
    return array;
  }

  @Override
  public void close() {
    // After close, get and set throw NullPointerException, while length() still reports the old
    // length.
    array = null;
  }
}
