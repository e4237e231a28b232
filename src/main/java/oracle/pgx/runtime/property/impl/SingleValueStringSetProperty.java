package oracle.pgx.runtime.property.impl;

import java.util.Objects;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;

/**
 * Read-only RO_STRING_SET column whose elements all hold one set, kept once (e.g. the label of a
 * vertex table). Writing that same set is accepted as a no-op; any other change fails.
 */
public class SingleValueStringSetProperty extends GmSetProperty<String> {

  private final long size;

  private final Set<String> value;

  public SingleValueStringSetProperty(long size, Set<String> value) {
    this.size = size;
    this.value = value;
  }

  @Override
  public void add(long index, String element) {
    throw new UnsupportedOperationException("a single-value set property is read-only");
  }

  @Override
  public void freeze() {
    // always read-only
  }

  @Override
  public GmSetProperty<String> optimize() {
    // Nothing is left to share: there is just one set.
    return this;
  }

  @Override
  public PropertyType getType() {
    return PropertyType.RO_STRING_SET;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public Set<String> GET(long index) {
    // Every index, in or out of range, returns the one instance given to the constructor.
    return value;
  }

  @Override
  public void SET(long index, Object newValue) {
    checkSameValue(newValue);
  }

  @Override
  public void fill(Object newValue, long fromIndex, long toIndex) {
    checkSameValue(newValue);
  }

  @Override
  public void close() {
    // nothing but the one shared set to free
  }

  private void checkSameValue(Object newValue) {
    // Equal sets are accepted whatever their instance or the range; null equals only a null value.
    if (!Objects.equals(value, newValue)) {
      throw new UnsupportedOperationException("a single-value set property is read-only");
    }
  }
}
