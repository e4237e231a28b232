/*
 * Buffers one time-of-day property column while a graph loads and then copies it into a
 * GmTimeProperty. Each value is kept as an int count of milliseconds since midnight in a segmented
 * int list, filled in arrival order by addValue and addDefault. prepareCopy must run before either
 * copy method, because it sets the destination and the sequential iterator. copyNextElement walks
 * the list in order, while copyElement reads any source index. close drops the destination and
 * releases the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.List;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperTime extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperTime.class);

  /**
   * Integer list that stores the actual properties' values from load.
   */
  private final BigIntSegmentList list;

  private GmTimeProperty dest;

  /**
   * The default is converted once. This field initializer runs after the super constructor has set
   * defVal. For example, 13:30 becomes 13*3,600,000 + 30*60,000 = 48,600,000. Milli-of-day tops
   * out at 86,399,999, so it fits in an int.
   */
  private int localTimeDefault = defVal.getTime().get(ChronoField.MILLI_OF_DAY);

  private IntIterator copyIterator;

  PropReadHelperTime(String propertyName, UnboxedDefaultValue defVal, PgxObjectParser.ErrorHandlingConfig
      errorHandlingConfig, List<DateTimeFormatter> dateTimeFormats, DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    list = new BigIntSegmentList(dataStructureFactory);
    // The inherited parser gets the configured formats, so string inputs to addValue are read with
    // them.
    objectParser.setDateTimeFormats(dateTimeFormats);
  }

  @Override
  public void addValue(Object o, long lineNumber) throws LoaderException {
    LocalTime time = objectParser.parseToLocalTime(o, lineNumber);
    // A null parse result stores the default's milliseconds, so the list still gains exactly one
    // entry per call.
    int timeAsInt = time==null ? localTimeDefault : time.get(ChronoField.MILLI_OF_DAY);
    list.add(timeAsInt);
  }

  @Override
  public void addDefault() {
    list.add(localTimeDefault);
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmTimeProperty) dest;
    copyIterator = list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    dest.set(destIdx, list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // The check runs only with assertions enabled. It guards against copying more elements than
    // were buffered.
    assert (copyIterator != null && copyIterator.hasNext());
    dest.set(destIdx, copyIterator.nextInt());
  }

  @Override
  public void close() {
    dest = null;
    list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    // For null this returns the default as a LocalTime. Any other input comes back unchanged,
    // neither parsed nor converted.
    if (o == null) {
      return defVal.getTime();
    }
    return o;
  }
}
