/*
 * Keeps a timestamp with timezone as a pair split across two lists: a long list of epoch millis
 * and an int list of offset seconds. Value i is index i of each list. The two adds are separate
 * appends, so callers add one of each per value to keep indices aligned.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * TIMESTAMP_WITH_TIMEZONE values as parallel lists: local epoch millis (long) and offset seconds
 * (int).
 */
public class TwoListBigTimestampWithTimezoneList implements BigList {

  private final BigLongSegmentList timestamps;

  private final BigIntSegmentList offsets;

  public TwoListBigTimestampWithTimezoneList(DataStructureFactory dataStructureFactory) {
    this.timestamps = new BigLongSegmentList(dataStructureFactory);
    this.offsets = new BigIntSegmentList(dataStructureFactory);
  }

  public void addTimestamp(long epochMillis) {
    timestamps.add(epochMillis);
  }

  public void addOffset(int offsetSeconds) {
    offsets.add(offsetSeconds);
  }

  public BigLongSegmentList getTimestamps() {
    return timestamps;
  }

  public BigIntSegmentList getOffsets() {
    return offsets;
  }

  public long getTimestamp(long index) {
    return timestamps.get(index);
  }

  public int getOffset(long index) {
    return offsets.get(index);
  }

  @Override
  public long size() {
    // Counts timestamps only, so it gives the value count only while both lists hold equally many
    // entries.
    return timestamps.size();
  }

  @Override
  public void close() {
    timestamps.close();
    offsets.close();
  }
}
