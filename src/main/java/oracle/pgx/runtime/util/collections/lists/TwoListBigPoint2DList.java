/*
 * Keeps each point's x and y in two separate double lists, so point i is index i of longitudes
 * paired with index i of latitudes. Nothing ties the two appends together. The lists stay aligned
 * only while callers add one longitude and one latitude per point. The element getters read
 * straight through, and close empties both lists.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * POINT2D values as two parallel double lists: longitudes (x) and latitudes (y).
 */
public class TwoListBigPoint2DList implements BigList {

  private final BigDoubleSegmentList longitudes;

  private final BigDoubleSegmentList latitudes;

  public TwoListBigPoint2DList(DataStructureFactory dataStructureFactory) {
    this.longitudes = new BigDoubleSegmentList(dataStructureFactory);
    this.latitudes = new BigDoubleSegmentList(dataStructureFactory);
  }

  public void addLongitude(double longitude) {
    longitudes.add(longitude);
  }

  public void addLatitude(double latitude) {
    latitudes.add(latitude);
  }

  public BigDoubleSegmentList getLongitudes() {
    return longitudes;
  }

  public BigDoubleSegmentList getLatitudes() {
    return latitudes;
  }

  public double getLongitude(long index) {
    return longitudes.get(index);
  }

  public double getLatitude(long index) {
    return latitudes.get(index);
  }

  @Override
  public long size() {
    // Counts longitudes only: after 3 longitudes and 2 latitudes have been added, this reports 3.
    return longitudes.size();
  }

  @Override
  public void close() {
    longitudes.close();
    latitudes.close();
  }
}
