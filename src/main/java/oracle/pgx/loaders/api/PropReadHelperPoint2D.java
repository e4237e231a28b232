/*
 * Buffers the 2D points of one property as two parallel double lists, longitude from x and
 * latitude from y, and copies them into a point property. addValue and addDefault each append one
 * longitude and one latitude, which keeps the two lists the same length. prepareCopy opens one
 * iterator per list, and copyNextElement advances both together so each pair stays aligned.
 * copyElement reads both coordinates at the same index. close clears the destination and closes
 * the list.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.TwoListBigPoint2DList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropReadHelperPoint2D extends PropReadHelper {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelperPoint2D.class);

  private final TwoListBigPoint2DList list;

  private GmPoint2DProperty dest;

  /**
   * Read from the default once in the constructor and reused for defaults and null lookups.
   */
  private final Point2D pointDefault;

  private DoubleIterator copyIteratorLongitude;

  private DoubleIterator copyIteratorLatitude;

  PropReadHelperPoint2D(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      final DataStructureFactory dataStructureFactory) {
    super(propertyName, defVal, errorHandlingConfig);
    this.pointDefault = this.defVal.getPoint();
    this.list = new TwoListBigPoint2DList(dataStructureFactory);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    final Point2D point = objectParser.parseToPoint2D(o, lineNumber);
    // x is stored as longitude and y as latitude. For example, the point (3.5, -1.0) adds 3.5 to
    // the longitudes and -1.0 to the latitudes.
    list.addLongitude(point.getX());
    list.addLatitude(point.getY());
  }

  @Override
  public void addDefault() {
    list.addLongitude(pointDefault.getX());
    list.addLatitude(pointDefault.getY());
  }

  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    this.dest = (GmPoint2DProperty) dest;
    this.copyIteratorLongitude = this.list.getLongitudes().iterator();
    this.copyIteratorLatitude = this.list.getLatitudes().iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    this.dest.set(destIdx, this.list.getLongitude(srcIdx), this.list.getLatitude(srcIdx));
  }

  @Override
  public void copyNextElement(long destIdx) {
    assert copyIteratorLongitude != null && copyIteratorLongitude.hasNext();
    assert copyIteratorLatitude != null && copyIteratorLatitude.hasNext();
    // Both iterators must advance in each call; otherwise later points would pair one point's
    // longitude with another point's latitude.
    this.dest.set(destIdx, copyIteratorLongitude.nextDouble(), copyIteratorLatitude.nextDouble());
  }

  @Override
  public void close() {
    this.dest = null;
    this.list.close();
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      // Returns the shared Point2D default object.
      return pointDefault;
    }
    return o;
  }
}
