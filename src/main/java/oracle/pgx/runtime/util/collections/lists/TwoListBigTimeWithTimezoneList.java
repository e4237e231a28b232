/*
 * Keeps a time with timezone as an int pair in two parallel lists: millis of day in times and
 * offset seconds in offsets. Value i is index i of each list. addTime and addOffset append
 * independently, so callers add one of each per value to keep the lists aligned.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * TIME_WITH_TIMEZONE values as two parallel int lists: millis of day and offset seconds.
 */
public class TwoListBigTimeWithTimezoneList implements BigList {

  private final BigIntSegmentList times;

  private final BigIntSegmentList offsets;

  public TwoListBigTimeWithTimezoneList(DataStructureFactory dataStructureFactory) {
    this.times = new BigIntSegmentList(dataStructureFactory);
    this.offsets = new BigIntSegmentList(dataStructureFactory);
  }

  public void addTime(int millisOfDay) {
    times.add(millisOfDay);
  }

  public void addOffset(int offsetSeconds) {
    offsets.add(offsetSeconds);
  }

  public BigIntSegmentList getTimes() {
    return times;
  }

  public BigIntSegmentList getOffsets() {
    return offsets;
  }

  public int getTime(long index) {
    return times.get(index);
  }

  public int getOffset(long index) {
    return offsets.get(index);
  }

  @Override
  public long size() {
    // Counts the times list only, so it equals the number of values only while both lists have the
    // same length.
    return times.size();
  }

  @Override
  public void close() {
    times.close();
    offsets.close();
  }
}
