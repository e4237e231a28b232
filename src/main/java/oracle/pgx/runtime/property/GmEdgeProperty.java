package oracle.pgx.runtime.property;

/**
 * EDGE-reference column; stores edge ids as long.
 */
public abstract class GmEdgeProperty implements GmProperty<Long> {

  /**
   * Takes the edge id as a plain long, so there is no boxing through SET.
   */
  public abstract void set(long index, long edgeId);
}
