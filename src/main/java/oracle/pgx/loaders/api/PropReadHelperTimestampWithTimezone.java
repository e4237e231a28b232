/*
 * Buffers a timestamp-with-offset property column as two parallel lists: long milliseconds of the
 * local date-time and int offset seconds. addValue and addDefault each append one entry to both
 * lists, keeping them aligned by index. prepareCopy sets the GmTimestampWithTimezoneProperty
 * destination and creates a long iterator and an int iterator. copyNextElement advances them
 * together, while copyElement reads both lists at one index. close drops the destination and
 * releases the storage.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.TwoListBigTimestampWithTimezoneList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperTimestampWithTimezone extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperTimestampWithTimezone.class);

  /**
   * Long list that stores the actual properties' values from load.
   */
  private final TwoListBigTimestampWithTimezoneList timestampWithTimezoneList;

  private GmTimestampWithTimezoneProperty dest;

  private OffsetDateTime offsetTimestampDefault = defVal.getTimestampWithTimezone();

  private LongIterator copyIteratorTimestamp;
  private IntIterator copyIteratorOffset;

  PropReadHelperTimestampWithTimezone(String propertyName, UnboxedDefaultValue defVal, PgxObjectParser
      .ErrorHandlingConfig errorHandlingConfig, List<DateTimeFormatter> dateTimeFormats, DataStructureFactory
      dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    timestampWithTimezoneList = new TwoListBigTimestampWithTimezoneList(dataStructureFactory);
    objectParser.setDateTimeFormats(dateTimeFormats);
  }

  @Override
  public void addValue(Object o, long lineNumber) throws LoaderException {
    OffsetDateTime offsetTimestamp = objectParser.parseToOffsetDateTime(o, lineNumber);
    // A null parse result is replaced with the default, as in the plain timestamp helper.
    offsetTimestamp = offsetTimestamp == null ? offsetTimestampDefault : offsetTimestamp;
    // The local date-time is converted without applying the offset. Two values with the same clock
    // reading but different offsets therefore store equal milliseconds and differ only in the
    // offset list.
    timestampWithTimezoneList.addTimestamp(getTimestampInMs(offsetTimestamp));
    // The offset is stored in seconds, so -05:30 becomes -19800.
    timestampWithTimezoneList.addOffset(offsetTimestamp.getOffset().getTotalSeconds());
  }

  @Override
  public void addDefault() {
    timestampWithTimezoneList.addTimestamp(getTimestampInMs(offsetTimestampDefault));
    timestampWithTimezoneList.addOffset(offsetTimestampDefault.getOffset().getTotalSeconds());
  }

  /**
   * Delegates to TemporalTypeUtils on the local part only, so the offset never changes the stored
   * milliseconds.
   */
  private long getTimestampInMs(OffsetDateTime offsetTimestamp) {
    return TemporalTypeUtils.getMillisFromTimestamp(offsetTimestamp.toLocalDateTime());
  }

  @Override
  public long size() {
    return timestampWithTimezoneList.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmTimestampWithTimezoneProperty) dest;
    // The timestamp and offset iterators are separate, so copyNextElement must advance both per
    // element to keep the pairs matched.
    copyIteratorTimestamp =
        timestampWithTimezoneList.getTimestamps().iterator();
    copyIteratorOffset = timestampWithTimezoneList.getOffsets().iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // The timestamp and the offset are both read at srcIdx, which keeps each pair intact under
    // reordering.
    dest.set(destIdx, timestampWithTimezoneList.getTimestamp(srcIdx), timestampWithTimezoneList.getOffset(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // The assertions are active only with -ea. They require both lists to still have an element.
    assert (copyIteratorTimestamp != null && copyIteratorTimestamp.hasNext());
    assert (copyIteratorOffset != null && copyIteratorOffset.hasNext());
    dest.set(destIdx, copyIteratorTimestamp.nextLong(), copyIteratorOffset.nextInt());
  }

  @Override
  public void close() {
    dest = null;
    timestampWithTimezoneList.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // For null this returns the default OffsetDateTime. Other inputs pass through unchanged.
      return defVal.getTimestampWithTimezone();
    }
    return o;
  }
}
