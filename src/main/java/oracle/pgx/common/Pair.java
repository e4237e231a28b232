package oracle.pgx.common;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Immutable pair; the left and right values are read through {@link #getLeft()} and
 * {@link #getRight()}.
 */
public class Pair<A, B> extends ImmutablePair<A, B> {

  /**
   * Either value may be null.
   */
  public Pair(A left, B right) {
    super(left, right);
  }
}
