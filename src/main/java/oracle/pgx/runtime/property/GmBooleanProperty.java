/*
 * Adds a primitive setter, so BOOLEAN values are stored without boxing.
 */
package oracle.pgx.runtime.property;

/**
 * BOOLEAN column.
 */
public abstract class GmBooleanProperty implements GmProperty<Boolean> {

  public abstract void set(long index, boolean value);
}
