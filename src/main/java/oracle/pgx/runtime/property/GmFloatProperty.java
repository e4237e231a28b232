/*
 * Adds a primitive setter, so FLOAT values are stored without boxing.
 */
package oracle.pgx.runtime.property;

/**
 * FLOAT column.
 */
public abstract class GmFloatProperty implements GmProperty<Float> {

  public abstract void set(long index, float value);
}
