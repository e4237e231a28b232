package oracle.pgx.runtime.property.impl;

import oracle.pgx.runtime.string.StringPool;

/**
 * STRING column whose values are interned in a {@link StringPool}, so equal strings share one
 * instance.
 */
public class PooledStringProperty extends StringProperty {

  private final StringPool stringPool;

  public PooledStringProperty(long size, StringPool stringPool) {
    super(size);
    this.stringPool = stringPool;
  }

  public StringPool getStringPool() {
    return stringPool;
  }

  /** Stores a string that already comes from {@link #getStringPool()}, skipping the lookup. */
  public void setRaw(long index, String pooledValue) {
    // Skips pooling, so a string not taken from this pool is stored as is and is not shared with
    // equal strings.
    super.SET(index, pooledValue);
  }

  @Override
  public void SET(long index, Object value) {
    super.SET(index, pool((String) value));
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // One pool lookup serves the whole range.
    super.fill(pool((String) value), fromIndex, toIndex);
  }

  private String pool(String value) {
    return value == null ? null : stringPool.store(value);
  }
}
