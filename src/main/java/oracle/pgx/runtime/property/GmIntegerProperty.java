/*
 * Adds a primitive setter, so INTEGER values are stored without boxing.
 */
package oracle.pgx.runtime.property;

/**
 * INTEGER column.
 */
public abstract class GmIntegerProperty implements GmProperty<Integer> {

  public abstract void set(long index, int value);
}
