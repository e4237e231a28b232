package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.objects.ObjectBigArrays;

import java.util.Objects;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * STRING column whose elements all hold one value, kept once. Writes of that value cost nothing;
 * the first write of another value (e.g. "" for deferred vertices, see NewVertexMerger) copies
 * the column out into a big array, which serves from then on.
 */
public class SingleValueStringProperty extends GmStringProperty {

  private final long size;

  private final String value;

  private volatile String[][] values;

  public SingleValueStringProperty(long size, String value) {
    this.size = size;
    this.value = value;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.STRING;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public String GET(long index) {
    // Read the volatile field once, so one call never mixes the shared value with the copy.
    String[][] copied = values;
    return copied == null ? value : BigArrays.get(copied, index);
  }

  @Override
  public void SET(long index, Object newValue) {
    // Once copied, every write goes to the copy, even a write of the shared value; before that,
    // equal writes change nothing.
    if (values != null || !Objects.equals(value, newValue)) {
      BigArrays.set(copyOut(), index, (String) newValue);
    }
  }

  @Override
  public void fill(Object newValue, long fromIndex, long toIndex) {
    if (values != null || !Objects.equals(value, newValue)) {
      BigArrays.fill(copyOut(), fromIndex, toIndex, (String) newValue);
    }
  }

  @Override
  public void close() {
    values = null;
  }

  /**
   * Synchronized and checked again, so only one copy is made. The field is set after the fill, so
   * readers never see a half-filled array.
   */
  private synchronized String[][] copyOut() {
    if (values == null) {
      String[][] copied = ObjectBigArrays.newBigArray(new String[0][], size);
      BigArrays.fill(copied, value);
      values = copied;
    }
    return values;
  }
}
