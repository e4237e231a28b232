package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;

/**
 * A property column: one value per vertex, edge or row. Callers hold it as GmProperty&lt;?&gt;,
 * so the boxed setters take Object and convert it to the column's type.
 */
public interface GmProperty<T> extends MemoryResource {

  PropertyType getType();

  /** Number of elements. */
  long size();

  T GET(long index);

  /**
   * value must be of the column's type; another type fails with ClassCastException.
   */
  void SET(long index, Object value);

  /** Sets every element of [fromIndex, toIndex) to value. */
  void fill(Object value, long fromIndex, long toIndex);
}
