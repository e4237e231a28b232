/*
 * Buffers a timestamp property column as long milliseconds in a segmented long list, then copies
 * it into a GmTimestampProperty. The milliseconds are whatever
 * TemporalTypeUtils.getMillisFromTimestamp yields for each parsed LocalDateTime. Values are
 * appended in arrival order by addValue and addDefault. prepareCopy must precede copying, since it
 * sets the destination and the sequential iterator. copyNextElement walks that iterator,
 * copyElement reads by index, and close releases the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperTimestamp extends PropReadHelper {
  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperTimestamp.class);

  /**
   * Long list that stores the actual properties' values from load.
   */
  private final BigLongSegmentList list;

  private GmTimestampProperty dest;

  /**
   * The default is converted to milliseconds once, after the super constructor has set defVal, and
   * reused by every missing or null value.
   */
  private long timestampDefault = TemporalTypeUtils.getMillisFromTimestamp(defVal.getTimestamp());

  private LongIterator copyIterator;

  PropReadHelperTimestamp(String propertyName, UnboxedDefaultValue defVal,
      PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, List<DateTimeFormatter> dateTimeFormats,
      DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    list = new BigLongSegmentList(dataStructureFactory);
    objectParser.setDateTimeFormats(dateTimeFormats);
  }

  @Override
  public void addValue(Object o, long lineNumber) throws LoaderException {
    LocalDateTime timestamp = objectParser.parseToLocalDateTime(o, lineNumber);
    // A null parse result stores the precomputed default, so each call adds exactly one entry.
    long timestampAsLong =
        timestamp == null ? timestampDefault : TemporalTypeUtils.getMillisFromTimestamp(timestamp);
    list.add(timestampAsLong);
  }

  @Override
  public void addDefault() {
    list.add(timestampDefault);
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmTimestampProperty) dest;
    // The iterator starts at the first buffered value and is consumed only by copyNextElement.
    copyIterator = list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    dest.set(destIdx, list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    // The check is active only with assertions enabled. It catches a request for more elements
    // than were buffered.
    assert (copyIterator != null && copyIterator.hasNext());
    dest.set(destIdx, copyIterator.nextLong());
  }

  @Override
  public void close() {
    dest = null;
    list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // For null this returns the default LocalDateTime. Other inputs are returned as given.
      return defVal.getTimestamp();
    }
    return o;
  }
}
