package oracle.pgx.runtime.property;

/**
 * VERTEX-reference column; stores int vertex ids.
 */
public abstract class GmNodeProperty implements GmProperty<Integer> {

  public abstract void set(long index, int vertexId);
}
