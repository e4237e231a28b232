package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.BigArrays;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectBigArrays;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.StringPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RO_STRING_SET column: one set per element in an on-heap big array, elements interned through
 * an optional {@link StringPool}. Sets are small (labels), hence array sets; an element without a
 * set reads as the empty set.
 */
public class StringSetProperty extends GmSetProperty<String> {

  private static final Logger LOG = LoggerFactory.getLogger(StringSetProperty.class);

  private final long size;

  /** Null when strings are kept as given. */
  private final StringPool stringPool;

  private Set<String>[][] sets;

  /**
   * Volatile, so a freeze on one thread is seen by the others.
   */
  private volatile boolean frozen;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public StringSetProperty(long size, StringPool stringPool) {
    this.size = size;
    this.stringPool = stringPool;
    this.sets = ObjectBigArrays.newBigArray(new Set[0][], size);
  }

  @Override
  public void add(long index, String element) {
    checkNotFrozen();
    // The set is made on first add; an untouched slot stays null and GET hides it.
    Set<String> set = BigArrays.get(sets, index);
    if (set == null) {
      set = new ObjectArraySet<>();
      BigArrays.set(sets, index, set);
    }
    set.add(pool(element));
  }

  @Override
  public void freeze() {
    frozen = true;
  }

  /**
   * Shares one read-only instance among equal sets; if all sets are equal, returns a
   * {@link SingleValueStringSetProperty} instead and frees this one.
   */
  @Override
  public GmSetProperty<String> optimize() {
    // Frozen first: the sets become shared map keys and values, so they must not change
    // afterwards.
    frozen = true;
    Map<Set<String>, Set<String>> distinct = new Object2ObjectOpenHashMap<>();
    for (long i = 0; i < size; i++) {
      // GET turns an empty slot into the empty set, so all empty slots share one read-only
      // instance. Example: {A}, {A}, {B} leave two distinct sets, and this column is kept.
      BigArrays.set(sets, i, distinct.computeIfAbsent(GET(i), Collections::unmodifiableSet));
    }
    LOG.debug("{} distinct sets among {} elements", distinct.size(), size);
    if (distinct.size() > 1) {
      return this;
    }
    Set<String> single =
        distinct.isEmpty() ? Collections.emptySet() : distinct.values().iterator().next();
    // From here this column is unusable; callers must use the returned property.
    close();
    return new SingleValueStringSetProperty(size, single);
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
    Set<String> set = BigArrays.get(sets, index);
    return set == null ? Collections.emptySet() : set;
  }

  /** Replaces the set at index by a copy of value (a Set of strings). */
  @Override
  public void SET(long index, Object value) {
    checkNotFrozen();
    // A copy, so later changes to the caller's set do not reach the column; each element is
    // pooled.
    Set<String> copy = new ObjectArraySet<>();
    for (Object element : (Set<?>) value) {
      copy.add(pool((String) element));
    }
    BigArrays.set(sets, index, copy);
  }

  @Override
  public void fill(Object value, long fromIndex, long toIndex) {
    // one copy per element, as add() changes sets in place
    for (long i = fromIndex; i < toIndex; i++) {
      SET(i, value);
    }
  }

  @Override
  public void close() {
    sets = null;
  }

  private void checkNotFrozen() {
    if (frozen) {
      throw new IllegalStateException("the set property is frozen");
    }
  }

  private String pool(String element) {
    return stringPool == null ? element : stringPool.store(element);
  }
}
