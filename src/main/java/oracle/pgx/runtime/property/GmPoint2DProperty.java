package oracle.pgx.runtime.property;

import oracle.pgql.lang.spatial.Point2D;

/**
 * POINT2D column; longitude is x, latitude is y.
 */
public abstract class GmPoint2DProperty implements GmProperty<Point2D> {

  /**
   * Order is longitude then latitude, the same as Point2D x then y.
   */
  public abstract void set(long index, double longitude, double latitude);
}
