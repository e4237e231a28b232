/*
 * Buffers the parsed boolean values of one property in a segmented list while input is read, then
 * writes them into a boolean property. Each addValue or addDefault call appends exactly one entry,
 * so size counts rows in read order. prepareCopy must run before copyElement or copyNextElement.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigBooleanSegmentList;

final class PropReadHelperBoolean extends PropReadHelper {

  private final BigBooleanSegmentList list;
  private GmBooleanProperty dest;
  private BooleanIterator copyIterator;

  PropReadHelperBoolean(String propertyName, UnboxedDefaultValue defVal,
                        PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    list = new BigBooleanSegmentList(dataStructureFactory);
  }

  @Override
  public void addValue(Object obj, long lineNumber) throws LoaderException {
    list.add(objectParser.parseToBoolean(obj, lineNumber));
  }

  @Override
  public void addDefault() {
    // Appending the default for a row without a value keeps this reader as long as the other
    // readers, which the size contract requires.
    list.add(defVal.getBoolean());
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> destination) {
    // The cast fails if the destination is not a boolean property. The iterator starts at the
    // first buffered entry, so sequential copies follow insertion order.
    this.dest = (GmBooleanProperty) destination;
    this.copyIterator = list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // Reads by index and does not move the copy iterator.
    dest.set(destIdx, list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // Each call advances the iterator by one, so the n-th call writes the n-th added value.
    // Calling it more than size() times fails the assertion when assertions are enabled.
    assert copyIterator != null && copyIterator.hasNext();
    dest.set(destIdx, copyIterator.nextBoolean());
  }

  @Override
  public void close() {
    dest = null;
    list.close();
  }

  @Override
  public Object getValueFor(Object obj) throws LoaderException {
    // A null input becomes the boxed default boolean. Any other object is returned as is, without
    // parsing.
    if (obj == null) {
      return defVal.getBoolean();
    } else {
      return obj;
    }
  }

}
