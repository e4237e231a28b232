/*
 * Adds a primitive setter, so LONG values are stored without boxing.
 */
package oracle.pgx.runtime.property;

/**
 * LONG column.
 */
public abstract class GmLongProperty implements GmProperty<Long> {

  public abstract void set(long index, long value);
}
