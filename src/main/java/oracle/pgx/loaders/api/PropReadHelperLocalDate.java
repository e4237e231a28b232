/*
 * Buffers the date values of one property as day counts since the epoch and copies them into a
 * date property. The constructor converts the default date once and installs the configured
 * formats on the parser, so later parses use them. addValue parses each object, replaces a null
 * result with the default day count and appends an int. prepareCopy fixes the destination and
 * opens an iterator for the in-order and indexed copy methods. close clears the destination and
 * closes the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.List;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmLocalDateProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperLocalDate extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperLocalDate.class);

  private final BigIntSegmentList list;

  private GmLocalDateProperty dest;

  /**
   * The default date as EPOCH_DAY; for example, 1970-01-11 becomes 10 and 1969-12-31 becomes -1.
   */
  private final int dateDefault;

  private IntIterator copyIterator;

  PropReadHelperLocalDate(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      final List<DateTimeFormatter> dateTimeFormats,
      final DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    // we can assume that the defVal is a DATE and not any other sort of graph value!
    this.dateDefault = (int) this.defVal.getLocalDate().getLong(ChronoField.EPOCH_DAY);
    this.list = new BigIntSegmentList(dataStructureFactory);
    // Must run in the constructor, before any addValue, because parsing depends on these formats.
    objectParser.setDateTimeFormats(dateTimeFormats);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    final LocalDate date = objectParser.parseToLocalDate(o, lineNumber);
    // A parse that yields null stores the default day instead of failing.
    final int dateAsInt = date == null ? dateDefault : (int) date.getLong(ChronoField.EPOCH_DAY);

    this.list.add(dateAsInt);
  }

  @Override
  public void addDefault() {
    this.list.add(dateDefault);
  }

  @Override
  public long size() {
    return this.list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmLocalDateProperty) dest;
    this.copyIterator = this.list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    // The stored int is passed on unconverted, so the destination receives the epoch-day number.
    this.dest.set(destIdx, this.list.get(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    assert copyIterator != null && copyIterator.hasNext();
    this.dest.set(destIdx, copyIterator.nextInt());
  }

  @Override
  public void close() {
    this.dest = null;
    this.list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // Returns the LocalDate object itself, not its day count.
      return defVal.getLocalDate();
    }
    return o;
  }
}
