package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Column of int vectors of a fixed dimension, stored flat: component d of element i is at
 * i * dimension + d of the backing array.
 */
public abstract class IntVectProperty implements GmProperty<int[]> {

  /**
   * Holds count * dimension values: 3 vectors of dimension 4 use slots 0 to 11.
   */
  public abstract IntArray getBackingArray();
}
