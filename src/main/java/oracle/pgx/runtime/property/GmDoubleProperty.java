/*
 * Adds a primitive setter, so DOUBLE values are stored without boxing.
 */
package oracle.pgx.runtime.property;

/**
 * DOUBLE column.
 */
public abstract class GmDoubleProperty implements GmProperty<Double> {

  public abstract void set(long index, double value);
}
