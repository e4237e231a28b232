package oracle.pgx.runtime.vertexkeymapping;

/**
 * Lookup from a boxed vertex key to its int vertex id.
 */
public interface VertexKeyToIdConverter {

  /** Vertex id of key, or -1 if the key is unknown (a missing vertex). */
  int keyToIntId(Object key);
}
