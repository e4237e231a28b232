/*
 * Buffers a time-with-offset property column as two parallel lists: int milliseconds of the local
 * clock time and int offset seconds. Every add appends one entry to each list, so entry i of both
 * lists describes the same value. prepareCopy sets the GmTimeWithTimezoneProperty destination and
 * opens one iterator per list. copyNextElement advances both iterators together, while copyElement
 * reads both lists at one index. close drops the destination and releases the lists.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimeWithTimezoneList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperTimeWithTimezone extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperTimeWithTimezone.class);

  /**
   * Integer list that stores the actual properties' values from load.
   */
  private final TwoListBigTimeWithTimezoneList offsetTimeList;

  private GmTimeWithTimezoneProperty dest;

  private OffsetTime offsetTimeDefault = defVal.getTimeWithTimezone();

  private IntIterator copyIteratorTime;
  private IntIterator copyIteratorOffset;

  PropReadHelperTimeWithTimezone(String propertyName, UnboxedDefaultValue defVal, PgxObjectParser.ErrorHandlingConfig
      errorHandlingConfig, List<DateTimeFormatter> dateTimeFormats, DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    offsetTimeList = new TwoListBigTimeWithTimezoneList(dataStructureFactory);
    objectParser.setDateTimeFormats(dateTimeFormats);

  }

  @Override
  public void addValue(Object o, long lineNumber) throws LoaderException {
    // As in the plain time helper, a null parse result is replaced by the default.
    OffsetTime offsetTime = objectParser.parseToOffsetTime(o, lineNumber);
    offsetTime = offsetTime == null ? offsetTimeDefault : offsetTime;
    // The clock time is stored as read, not shifted to UTC, and the offset is kept beside it. For
    // example, 10:15+02:00 stores 36,900,000 ms and 7200 s.
    offsetTimeList.addTime(getTimeInMs(offsetTime));
    // Both appends must happen for every value, or the time and offset lists fall out of step and
    // later pairs mismatch.
    offsetTimeList.addOffset(offsetTime.getOffset().getTotalSeconds());
  }

  @Override
  public void addDefault() {
    offsetTimeList.addTime(getTimeInMs(offsetTimeDefault));
    // total seconds is a number between -64800 and 64800
    offsetTimeList.addOffset(offsetTimeDefault.getOffset().getTotalSeconds());
  }

  /**
   * Truncates nanoseconds to whole milliseconds. For example, 00:00:01.0009 is 1,000,900,000 ns,
   * which gives 1000 ms. A day holds at most 86,399,999 ms, so the int cast cannot overflow.
   */
  private int getTimeInMs(OffsetTime offsetTime) {
    long nanosOfDay = offsetTime.toLocalTime().toNanoOfDay();
    return (int) TimeUnit.NANOSECONDS.toMillis(nanosOfDay);
  }

  @Override
  public long size() {
    return offsetTimeList.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmTimeWithTimezoneProperty) dest;
    // The two iterators are independent but advance in lockstep in copyNextElement, so the n-th
    // time is paired with the n-th offset.
    copyIteratorTime = offsetTimeList.getTimes().iterator();
    copyIteratorOffset = offsetTimeList.getOffsets().iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // Random-access copy that reads the time and the offset at the same source index.
    dest.set(destIdx, offsetTimeList.getTime(srcIdx), offsetTimeList.getOffset(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    assert (copyIteratorTime != null && copyIteratorTime.hasNext());
    assert (copyIteratorOffset != null && copyIteratorOffset.hasNext());
    // Both iterators are advanced in one call so they stay aligned with each other.
    dest.set(destIdx, copyIteratorTime.nextInt(), copyIteratorOffset.nextInt());
  }

  @Override
  public void close() {
    dest = null;
    offsetTimeList.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // For null this returns the default OffsetTime. Other inputs pass through untouched.
      return defVal.getTimeWithTimezone();
    }
    return o;
  }
}
