/*
 * Stores one String per element in a fastutil big array of size slots, which GET, SET and fill
 * index directly. SET and fill cast their value, so a non-String fails with ClassCastException.
 * close drops the array, and any later access then fails.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.objects.ObjectBigArrays;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * STRING column holding the strings as given, in an on-heap big array.
 */
public class StringProperty extends GmStringProperty {

  private final long size;

  private String[][] values;

  public StringProperty(long size) {
    this.size = size;
    // New big arrays start with every slot null, so elements never set read as null.
    this.values = ObjectBigArrays.newBigArray(new String[0][], size);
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
    return BigArrays.get(values, index);
  }

  @Override
  public void SET(long index, Object value) {
    BigArrays.set(values, index, (String) value);
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    BigArrays.fill(values, fromIndex, toIndex, (String) value);
  }

  @Override
  public void close() {
    values = null;
  }
}
