/*
 * Buffers date values as epoch-millisecond longs while input is read, then writes them into a date
 * property. The parser receives the configured DateFormat in the constructor. The default is
 * converted to milliseconds once there, so addDefault does no per-row conversion. prepareCopy must
 * precede copyElement and copyNextElement.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.text.DateFormat;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmDateProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperDate extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperDate.class);

  private final BigLongSegmentList list;
  private GmDateProperty dest;
  /**
   * Millisecond value of the default date, computed once in the constructor.
   */
  private final long dateDefault;
  private LongIterator copyIterator;

  PropReadHelperDate(String propertyName, UnboxedDefaultValue defVal,
                     PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DateFormat dateFormat, DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    list = new BigLongSegmentList(dataStructureFactory);
    // This must happen before any addValue, since parseToDate relies on the format set here.
    objectParser.setDateFormat(dateFormat);
    dateDefault = defVal.getDate().getTime();
  }

  @Override
  public void addValue(Object obj, long lineNumber) throws LoaderException {
    // Only the millisecond value is kept. For example, a Date one second after the epoch is stored
    // as 1000.
    list.add(objectParser.parseToDate(obj, lineNumber).getTime());
  }

  @Override
  public void addDefault() {
    list.add(dateDefault);
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> destination) {
    this.dest = (GmDateProperty) destination;
    this.copyIterator = list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // The destination receives the stored millisecond long, not a Date object.
    dest.set(destIdx, list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // Each call advances one entry. Calling it more than size() times fails the assertion when
    // assertions are enabled.
    assert copyIterator != null && copyIterator.hasNext();
    dest.set(destIdx, copyIterator.nextLong());
  }

  @Override
  public void close() {
    dest = null;
    list.close();
  }

  @Override
  public Object getValueFor(Object obj) throws LoaderException {
    // A null input yields the default Date object rather than its millisecond value. Other objects
    // pass through unparsed.
    if (obj == null) {
      return defVal.getDate();
    } else {
      return obj;
    }
  }

}
