/*
 * Buffers the string values of one property on the heap, with a shortcut for properties whose
 * values are all the same. While every added value equals the first one, only that value and a
 * count are kept, and the list stays empty. On the first differing value, the count is replayed
 * into the list, and later values go straight to it. size, the copy methods and getSingleValue all
 * branch on that mode. prepareCopy chooses a raw pooled setter when the destination shares the
 * list's pool.
 */
package oracle.pgx.loaders.api;

import java.util.Iterator;
import java.util.Optional;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.collections.lists.BigStringList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigStringSegmentList;

/**
 * Helper class for reading a String property that uses a local String pool.
 */
final class PropReadHelperOnHeapString extends PropReadHelperString<StringPool> {

  private BigStringList list = new OnHeapBigStringSegmentList();

  private Iterator<String> copyIterator;

  private PropertyUpdateConsumer propertyUpdater;

  // values are only counted while all of them equal the first one; the list is filled on the
  // first differing value
  private String firstValue = null;

  private boolean hasSingleValueOnly = true;

  /**
   * Number of values seen while in single-value mode; it has no meaning once the list takes over.
   */
  private long singleValueCount = 0;

  PropReadHelperOnHeapString(
      String propertyName, UnboxedDefaultValue defVal,
      PgxObjectParser.ErrorHandlingConfig errorHandlingConfig) {
    super(propertyName, defVal, errorHandlingConfig);
  }

  @Override
  public long size() {
    if (hasSingleValueOnly()) {
      // With zero values added this returns 0, and hasSingleValueOnly is still true.
      return singleValueCount;
    } else {
      return list.size();
    }
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.propertyUpdater = createPropertyUpdater(dest);
    this.copyIterator = list.iterator();
  }

  private PropertyUpdateConsumer createPropertyUpdater(GmProperty<?> dest) {
    if (dest instanceof PooledStringProperty) {
      PooledStringProperty pooledDest = (PooledStringProperty) dest;
      Optional<StringPool> stringPoolOptional = list.getStringPool();
      if (stringPoolOptional.isPresent()) {
        StringPool stringPool = stringPoolOptional.get();
        // Identity comparison: only the very same pool object allows raw writes.
        if (pooledDest.getStringPool() == stringPool) {
          // the destination property uses the same StringPool, so use the raw update
          // functionality
          return pooledDest::setRaw;
        }
      }
    }

    // fall back to normal update
    return dest::SET;
  }

  @Override
  public void copyNextElement(long destIdx) {
    if (hasSingleValueOnly()) {
      // In single-value mode the list is empty, so the iterator is not used and every destination
      // index gets firstValue.
      this.propertyUpdater.set(destIdx, firstValue);
    } else {
      this.propertyUpdater.set(destIdx, copyIterator.next());
    }
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    if (hasSingleValueOnly()) {
      this.propertyUpdater.set(destIdx, firstValue);
    } else {
      this.propertyUpdater.set(destIdx, list.get(srcIdx));
    }
  }

  @Override
  public void close() {
    // Nulling the list makes a second close a no-op.
    if (list != null) {
      list.close();
      list = null;
    }
    this.propertyUpdater = null;
  }

  @Override
  public boolean hasSingleValueOnly() {
    return hasSingleValueOnly;
  }

  String getFirstValue() {
    return firstValue;
  }

  @Override
  protected void addValueInternal(String value) {
    if (hasSingleValueOnly()) {
      checkValue(value);
    } else {
      this.list.add(value);
    }
  }

  private synchronized void checkValue(String value) {
    if (firstValue == null) {
      // The first value must be non-null; a later null value would fail in equals.
      assert value != null;
      firstValue = value;
      singleValueCount++;
    } else if (value.equals(firstValue)) {
      singleValueCount++;
    } else {
      hasSingleValueOnly = false;

      // Replays the earlier matches so the list order matches the add order. For example,
      // "a","a","b" leaves a count of 2, the loop adds "a" twice, and then "b" is appended, giving
      // [a, a, b].
      while (singleValueCount-- > 0) {
        list.add(firstValue);
      }
      list.add(value);
    }
  }

  @Override
  public Optional<String> getSingleValue() {
    // Empty once a second distinct value was seen, as the contract in PropReadHelperString says.
    return hasSingleValueOnly() ? Optional.ofNullable(firstValue) : Optional.empty();
  }

  @Override
  public Optional<StringPool> getStringPool() {
    return list.getStringPool();
  }

  @Override
  public boolean hasGlobalPool() {
    return false;
  }

  private interface PropertyUpdateConsumer {

    void set(long idx, String val);
  }
}
