package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * VERTEX-reference column: int vertex ids in a factory array.
 */
public class NodeProperty extends GmNodeProperty {

  private final long size;

  private IntArray values;

  public NodeProperty(DataStructureFactory dataStructureFactory, long size) {
    this.size = size;
    this.values = dataStructureFactory.allocateIntArray(size, Initialize.NO_INIT);
  }

  @Override
  public void set(long index, int vertexId) {
    values.set(index, vertexId);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.VERTEX;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Integer GET(long index) {
    return values.get(index);
  }

  @Override
  public void SET(long index, Object value) {
    set(index, ((Number) value).intValue());
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    int v = ((Number) value).intValue();
    for (long i = fromIndex; i < toIndex; i++) {
      values.set(i, v);
    }
  }

  @Override
  public void close() {
    if (values != null) {
      values.close();
      values = null;
    }
  }
}
