package oracle.pgql.lang.spatial;

/**
 * A two-dimensional point: x is the longitude, y the latitude.
 */
public class Point2D {

  private final double x;

  private final double y;

  /**
   * Longitude comes first, then latitude.
   */
  public Point2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
