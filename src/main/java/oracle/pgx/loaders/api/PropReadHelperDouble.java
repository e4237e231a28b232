/*
 * Buffers the parsed double values of one property in a segmented list while input is read, then
 * writes them into a double property. Rows are appended by addValue or addDefault in read order.
 * prepareCopy binds the destination and starts an iterator, and only after that may
 * copyNextElement or copyElement be called.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigDoubleSegmentList;

final class PropReadHelperDouble extends PropReadHelper {

  private final BigDoubleSegmentList list;
  private GmDoubleProperty dest;
  private DoubleIterator copyIterator;

  PropReadHelperDouble(String propertyName, UnboxedDefaultValue defVal,
                       PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    list = new BigDoubleSegmentList(dataStructureFactory);
  }

  @Override
  public void addValue(Object obj, long lineNumber) throws LoaderException {
    list.add(objectParser.parseToDouble(obj, lineNumber));
  }

  @Override
  public void addDefault() {
    // Appending the default keeps this reader's length equal to the other readers' when a row has
    // no value for this property.
    list.add(defVal.getDouble());
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> destination) {
    // The cast fails if the destination is not a double property.
    this.dest = (GmDoubleProperty) destination;
    this.copyIterator = list.iterator();
  }

  @Override
  public void copyNextElement(long destIdx) {
    // The n-th call writes the n-th buffered value. Calling it more than size() times fails the
    // assertion when assertions are enabled.
    assert copyIterator != null && copyIterator.hasNext();
    dest.set(destIdx, copyIterator.nextDouble());
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // Reads by index and does not move the copy iterator.
    dest.set(destIdx, list.get(srcIdx));
  }

  @Override
  public void close() {
    dest = null;
    list.close();
  }

  @Override
  public Object getValueFor(Object obj) throws LoaderException {
    // A null input becomes the boxed default double. Any other object is returned unparsed, so a
    // string input stays a string.
    if (obj == null) {
      return defVal.getDouble();
    } else {
      return obj;
    }
  }

}
