/*
 * Long-indexed int list that reads, overwrites or appends single ints.
 */
package oracle.pgx.runtime.util.collections.lists;

/**
 * List of ints.
 */
public interface BigIntList extends BigList {

  int get(long index);

  void set(long index, int value);

  void add(int value);
}
