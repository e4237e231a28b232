/*
 * Buffers the float values of one property while a graph is read, then copies them into a float
 * property. Values come in through addValue, which parses the raw object, or through addDefault,
 * and both append to a segmented list. prepareCopy then fixes the destination and opens an
 * iterator. After that, copyElement writes by source index and copyNextElement writes the list in
 * order. close drops the destination and closes the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigFloatSegmentList;

final class PropReadHelperFloat extends PropReadHelper {

  private final BigFloatSegmentList list;

  private GmFloatProperty dest;

  private FloatIterator copyIterator;

  PropReadHelperFloat(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      final DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    this.list = new BigFloatSegmentList(dataStructureFactory);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    list.add(objectParser.parseToFloat(o, lineNumber));
  }

  @Override
  public void addDefault() {
    list.add(defVal.getFloat());
  }

  @Override
  public long size() {
    return this.list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    // The cast throws ClassCastException for any property that is not a GmFloatProperty, so the
    // caller must pass a float destination.
    this.dest = ((GmFloatProperty) dest);
    copyIterator = this.list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    this.dest.set(destIdx, this.list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // prepareCopy must run first. Each call consumes one stored value, so calling it more than
    // size() times trips the assertion.
    assert copyIterator != null && copyIterator.hasNext();
    this.dest.set(destIdx, copyIterator.nextFloat());
  }

  @Override
  public void close() {
    this.dest = null;
    this.list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    // Only null is replaced by the default; any other object is returned unparsed.
    if (o == null) {
      return defVal.getFloat();
    }
    return o;
  }
}
