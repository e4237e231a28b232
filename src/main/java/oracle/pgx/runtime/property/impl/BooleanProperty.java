/*
 * Keeps one boolean per element in a fastutil segmented big array, so size may exceed the int
 * range of a single Java array. set, SET, GET and fill all address it with a long index through
 * BigArrays.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.booleans.BooleanBigArrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmBooleanProperty;

/**
 * BOOLEAN column in a boolean big array (the array factory has no boolean arrays).
 */
public class BooleanProperty extends GmBooleanProperty {

  private final long size;

  private boolean[][] values;

  public BooleanProperty(long size) {
    this.size = size;
    // A new big array is all false, so elements never written read as false.
    this.values = BooleanBigArrays.newBigArray(size);
  }

  @Override
  public void set(long index, boolean value) {
    BigArrays.set(values, index, value);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.BOOLEAN;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Boolean GET(long index) {
    return BigArrays.get(values, index);
  }

  @Override
  public void SET(long index, Object value) {
    set(index, (Boolean) value);
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    BigArrays.fill(values, fromIndex, toIndex, (Boolean) value);
  }

  @Override
  public void close() {
    // Only drops the reference, so a second call is harmless; any access after it throws
    // NullPointerException.
    values = null;
  }
}
