/*
 * Allocates a new property column of a given type and element count. allocatePropertyForSize
 * covers the scalar types and allocateVectorPropertyForSize the numeric vector types. The last two
 * methods build string and string-set columns, with or without a string pool. Most columns take
 * their storage from the passed DataStructureFactory; BOOLEAN, STRING and RO_STRING_SET columns
 * allocate their own. The class keeps no state, so its methods can be called in any order.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.DoubleVectorProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.FloatVectorProperty;
import oracle.pgx.runtime.property.impl.IntVectorProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LocalDateProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.LongVectorProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.Point2DProperty;
import oracle.pgx.runtime.property.impl.PooledStringProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.property.impl.TimeProperty;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Allocates property columns by type. Each column is of the Gm*Property kind the matching
 * PropReadHelper copies into (LONG gives a {@link LongProperty}, whose array becomes the edge key
 * mapping).
 */
public final class JavaPropertyFactory {

  /**
   * Only static methods; the class is never instantiated.
   */
  private JavaPropertyFactory() {
  }

  /**
   * Scalar columns only; vector columns with INTEGER, LONG, FLOAT or DOUBLE components come from
   * allocateVectorPropertyForSize instead.
   */
  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory,
      PropertyType type, long size) {
    // A switch expression over an enum must cover every constant, so a new PropertyType constant
    // breaks compilation here until it gets a case; a null type throws NullPointerException.
    return switch (type) {
      // Boolean columns use a heap big array of their own, so the factory argument is not used for
      // them.
      case BOOLEAN -> new BooleanProperty(size);
      case DATE -> new DateProperty(dataStructureFactory, size);
      case DOUBLE -> new DoubleProperty(dataStructureFactory, size);
      case EDGE -> new EdgeProperty(dataStructureFactory, size);
      case FLOAT -> new FloatProperty(dataStructureFactory, size);
      case INTEGER -> new IntegerProperty(dataStructureFactory, size);
      case LOCAL_DATE -> new LocalDateProperty(dataStructureFactory, size);
      case LONG -> new LongProperty(dataStructureFactory, size);
      case POINT2D -> new Point2DProperty(dataStructureFactory, size);
      // Built without a pool; allocateStringSetProperty is the way to get one whose elements go
      // through a pool.
      case RO_STRING_SET -> new StringSetProperty(size, null);
      case STRING -> new StringProperty(size);
      case TIME -> new TimeProperty(dataStructureFactory, size);
      case TIMESTAMP -> new TimestampProperty(dataStructureFactory, size);
      case TIMESTAMP_WITH_TIMEZONE -> new TimestampWithTimezoneProperty(dataStructureFactory, size);
      case TIME_WITH_TIMEZONE -> new TimeWithTimezoneProperty(dataStructureFactory, size);
      // NodeProperty extends LongProperty, so LONG and VERTEX columns both expose getLongArray.
      case VERTEX -> new NodeProperty(dataStructureFactory, size);
    };
  }

  /**
   * All size elements share one flat array of size * dimension components, so 1000 vectors of
   * dimension 128 take 128000 slots.
   */
  public static GmProperty<?> allocateVectorPropertyForSize(DataStructureFactory dataStructureFactory,
      PropertyType type, long size, int dimension) {
    switch (type) {
      case INTEGER:
        return new IntVectorProperty(dataStructureFactory, size, dimension);
      case LONG:
        return new LongVectorProperty(dataStructureFactory, size, dimension);
      case FLOAT:
        return new FloatVectorProperty(dataStructureFactory, size, dimension);
      case DOUBLE:
        return new DoubleVectorProperty(dataStructureFactory, size, dimension);
      default:
        // Types with no vector form, such as STRING or BOOLEAN, are rejected; a null type throws
        // NullPointerException at the switch.
        throw new IllegalArgumentException("no vector property of component type " + type);
    }
  }

  /**
   * A column interning its values in stringPool, or a plain one if stringPool is null. unpooled
   * does not change the result: the pool alone decides (callers pass true only with a null pool).
   */
  public static GmStringProperty allocateStringProperty(DataStructureFactory dataStructureFactory,
      long size, StringPool stringPool, boolean unpooled) {
    return stringPool == null ? new StringProperty(size) : new PooledStringProperty(size, stringPool);
  }

  /** A set column whose elements go through stringPool, or are kept as given if it is null. */
  public static GmSetProperty<String> allocateStringSetProperty(long size, StringPool stringPool,
      boolean unpooled) {
    return new StringSetProperty(size, stringPool);
  }
}
