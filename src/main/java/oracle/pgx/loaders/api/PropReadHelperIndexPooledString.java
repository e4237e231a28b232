/*
 * Buffers the string values of one property as indices into an IndexedStringPool and copies them
 * into a destination property. addValueInternal hands each string to an IndexedBigStringList built
 * on the pool, so the list holds int indices and the pool holds the strings. prepareCopy picks a
 * setter and an index iterator, and copyElement and copyNextElement push indices through that
 * setter. The pool is reported as global, and the single-value check and the single value are read
 * from the pool, not from the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Optional;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.IndexedBigStringList;

/**
 * Helper class for reading a String property that uses an index-based pooled string
 * implementation.
 */
final class PropReadHelperIndexPooledString
    extends PropReadHelperString<IndexedStringPool> {

  private final IndexedBigStringList list;

  private final IndexedStringPool stringPool;

  /**
   * Uses the integer setter shape from PropReadHelperInteger because each copied value is a pool
   * index, not a string.
   */
  private PropReadHelperInteger.IntegerValuePropertySetter propertySetter;

  private IntIterator copyIterator;

  PropReadHelperIndexPooledString(
      String propertyName,
      UnboxedDefaultValue defVal,
      PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      IndexedStringPool stringPool,
      DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    this.stringPool = stringPool;
    this.list = new IndexedBigStringList(dataStructureFactory, stringPool);
  }

  @Override
  protected void addValueInternal(String value) {
    list.add(value);
  }

  @Override
  public boolean hasSingleValueOnly() {
    // True when the pool holds exactly one string. This counts the pool's entries, not the rows
    // added here.
    return this.stringPool.size() == 1;
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.propertySetter = getPropertyUpdater(dest);
    this.copyIterator = list.indexIterator();
  }

  private PropReadHelperInteger.IntegerValuePropertySetter getPropertyUpdater(GmProperty<?> dest) {
    if (dest instanceof IndexedPooledStringProperty) {
      // An indexed pooled destination takes the raw index as is and skips the lookup. For example,
      // index 1 is stored directly as 1, rather than becoming the string at pool position 1 and
      // being written through SET.
      return ((IndexedPooledStringProperty) dest)::setRaw;
    } else {
      // resolve the pool index to its string and set it through the generic setter
      return (idx, value) -> dest.SET(idx, this.stringPool.get(value));
    }
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    this.propertySetter.set(destIdx, this.list.getIndex(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // Depends on prepareCopy having created the iterator; each call advances it by one index.
    this.propertySetter.set(destIdx, copyIterator.nextInt());
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(this.list);
    this.propertySetter = null;
  }

  @Override
  public Optional<String> getSingleValue() {
    if (this.hasSingleValueOnly()) {
      // With one entry in the pool, its only index is 0.
      return Optional.of(this.stringPool.get(0));
    }

    return Optional.empty();
  }

  @Override
  public Optional<IndexedStringPool> getStringPool() {
    return Optional.of(this.stringPool);
  }

  @Override
  public boolean hasGlobalPool() {
    return true;
  }
}
