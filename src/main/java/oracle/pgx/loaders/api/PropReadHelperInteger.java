/*
 * Buffers the int values of one property while reading and copies them into either an integer or a
 * node property. Values are parsed, or taken from the default, and appended to a segmented int
 * list. prepareCopy picks a setter by the destination's type and opens an iterator. The copy
 * methods then write through that setter, by source index or in list order, and close drops the
 * setter and closes the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

final class PropReadHelperInteger extends PropReadHelper {

  private final BigIntSegmentList list;

  private IntegerValuePropertySetter propertySetter;

  private IntIterator copyIterator;

  PropReadHelperInteger(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      final DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    this.list = new BigIntSegmentList(dataStructureFactory);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    this.list.add(objectParser.parseToInt(o, lineNumber));
  }

  @Override
  public void addDefault() {
    this.list.add(defVal.getInt());
  }

  @Override
  public long size() {
    return this.list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    if (dest instanceof GmIntegerProperty) {
      // The setter is bound once here, so the copy methods need no type check per element.
      this.propertySetter = ((GmIntegerProperty) dest)::set;
    } else if (dest instanceof GmNodeProperty) {
      this.propertySetter = ((GmNodeProperty) dest)::set;
    } else {
      // Any destination other than these two types is rejected, with its class named in the
      // message.
      throw new IllegalArgumentException(dest.getClass().toString());
    }

    this.copyIterator = this.list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    this.propertySetter.set(destIdx, this.list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // prepareCopy must run first; each call consumes the next stored value.
    assert copyIterator != null && copyIterator.hasNext();
    this.propertySetter.set(destIdx, copyIterator.nextInt());
  }

  @Override
  public void close() {
    this.propertySetter = null;
    this.list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      return defVal.getInt();
    }
    return o;
  }

  /**
   * Primitive-int setter that avoids boxing. PropReadHelperIndexPooledString also uses it to pass
   * pool indices.
   */
  interface IntegerValuePropertySetter {

    void set(long idx, int val);
  }
}
