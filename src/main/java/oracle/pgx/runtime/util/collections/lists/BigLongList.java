/*
 * Long-indexed long list that reads, overwrites or appends single longs.
 */
package oracle.pgx.runtime.util.collections.lists;

/**
 * List of longs.
 */
public interface BigLongList extends BigList {

  long get(long index);

  void set(long index, long value);

  void add(long value);
}
