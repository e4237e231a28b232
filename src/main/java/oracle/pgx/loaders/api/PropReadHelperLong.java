/*
 * Buffers the long values of one property and copies them into either a long or an edge property.
 * addValue parses into a segmented long list, and addDefault appends the default. prepareCopy
 * binds a setter chosen by destination type and opens an iterator. copyNextElement advances that
 * iterator once per call, while copyElement reads by index. close closes the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

final class PropReadHelperLong extends PropReadHelper {

  private final BigLongSegmentList list;

  private LongValuePropertySetter propertySetter;

  private LongIterator copyIterator;

  PropReadHelperLong(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      final DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    this.list = new BigLongSegmentList(dataStructureFactory);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    list.add(objectParser.parseToLong(o, lineNumber));
  }

  @Override
  public void addDefault() {
    list.add(defVal.getLong());
  }

  @Override
  public long size() {
    return this.list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {

    if (dest instanceof GmLongProperty) {
      // Binding the method reference once keeps the per-element copy free of type checks and
      // boxing.
      this.propertySetter = ((GmLongProperty) dest)::set;
    } else if (dest instanceof GmEdgeProperty) {
      this.propertySetter = ((GmEdgeProperty) dest)::set;
    } else {
      // Other property types are refused, with the class name as the message.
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
    // Needs prepareCopy to have run first, and allows at most size() calls in total.
    assert copyIterator != null && copyIterator.hasNext();
    this.propertySetter.set(destIdx, copyIterator.nextLong());
  }

  @Override
  public void close() {
    this.list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // Null maps to the default long; other objects pass through unparsed.
      return defVal.getLong();
    }
    return o;
  }

  private interface LongValuePropertySetter {

    void set(long index, long value);
  }
}
