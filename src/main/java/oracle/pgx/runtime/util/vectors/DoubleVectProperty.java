package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DoubleArray;

/**
 * Column of double vectors of a fixed dimension, stored flat: component d of element i is at
 * i * dimension + d of the backing array.
 */
public abstract class DoubleVectProperty implements GmProperty<double[]> {

  /**
   * Holds count * dimension values: 3 vectors of dimension 4 use slots 0 to 11.
   */
  public abstract DoubleArray getBackingArray();
}
