package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;
import java.util.Optional;

import oracle.pgx.runtime.string.IndexedIterator;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * String list that stores each value as its index in an IndexedStringPool (null as the pool's
 * index for null).
 */
public class IndexedBigStringList implements BigStringList {

  private final IntBigArrayBigList indices = new IntBigArrayBigList();

  private final IndexedStringPool stringPool;

  /** The indices live on the heap, so the factory is not needed. */
  public IndexedBigStringList(DataStructureFactory dataStructureFactory, IndexedStringPool stringPool) {
    this.stringPool = stringPool;
  }

  /** Stored pool indices in insertion order. */
  public IntIterator indexIterator() {
    return indices.iterator();
  }

  public int getIndex(long index) {
    // The raw pool index, without looking up the string.
    return indices.getInt(index);
  }

  @Override
  public String get(long index) {
    // Only the int from put is stored, so reading back depends on the pool still resolving that
    // index.
    return stringPool.get(indices.getInt(index));
  }

  @Override
  public void add(String value) {
    // A null value is stored as whatever index the pool assigns to null.
    indices.add(stringPool.put(value));
  }

  @Override
  public Iterator<String> iterator() {
    return IndexedIterator.createIterable(indices, stringPool).iterator();
  }

  /** Empty: the strings live in an indexed pool, not in a StringPool. */
  @Override
  public Optional<StringPool> getStringPool() {
    return Optional.empty();
  }

  @Override
  public long size() {
    return indices.size64();
  }

  @Override
  public void close() {
    // Frees only the indices. The shared pool is not closed here and keeps its strings.
    indices.clear();
    indices.trim();
  }
}
