/*
 * Splits each point across two parallel factory arrays with the same index. set writes x into
 * longitudes and y into latitudes, SET and fill unpack a Point2D through getX and getY, and GET
 * builds a new Point2D from the pair. A point therefore costs two doubles per element.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.Initialize;

/**
 * POINT2D column: longitudes (x) and latitudes (y) in two factory arrays.
 */
public class Point2DProperty extends GmPoint2DProperty {

  private final long size;

  private DoubleArray longitudes;

  private DoubleArray latitudes;

  public Point2DProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.longitudes = dataStructureFactory.allocateDoubleArray(size, Initialize.NO_INIT);
    // Both arrays are allocated without initialization, so a point must be written before it is
    // read.
    this.latitudes = dataStructureFactory.allocateDoubleArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, double longitude, double latitude) {
    // Both arrays are written at the same index, keeping longitude and latitude paired.
    longitudes.set(index, longitude);
    latitudes.set(index, latitude);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.POINT2D;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Point2D GET(long index) {
    // A new Point2D on every read, rebuilt from the two stored coordinates.
    return new Point2D(longitudes.get(index), latitudes.get(index));
  }

  @Override
  public void SET(long index, Object value) {
    Point2D point = (Point2D) value;
    set(index, point.getX(), point.getY());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    Point2D point = (Point2D) value;
    // The same coordinate pair goes into both arrays at each index in [fromIndex, toIndex).
    for (long i = fromIndex; i < toIndex; i++) {
      set(i, point.getX(), point.getY());
    }
  }

  @Override
  public void close() {
    // The two arrays are always set and cleared together, so testing longitudes alone also covers
    // latitudes; a second close does nothing.
    if (longitudes != null) {
      longitudes.close();
      latitudes.close();
      longitudes = null;
      latitudes = null;
    }
  }
}
