package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyToIdConverter;

/**
 * Vertex table of a relational graph: its vertex count and key mapping (ids 0 .. numVertices-1).
 */
public class GmVertexTable {

  private VertexKeyMappingBuilder vertexKeyMapping;
  /**
   * Zero until overrideNumVertices is called; GmGraph's table constructor reads it to shift ids.
   */
  private int numVertices;

  /** Empty table; it holds no arrays, so the factory is not kept. */
  public GmVertexTable(DataStructureFactory dataStructureFactory) {
  }

  /** Key -> id lookup (-1 for unknown keys); null once dropped. */
  public VertexKeyToIdConverter getVertexKeyMapping() {
    return vertexKeyMapping;
  }

  public int numVertices() {
    return numVertices;
  }

  public void overrideVertexKeyMapping(VertexKeyMappingBuilder vertexKeyMappingBuilder) {
    this.vertexKeyMapping = vertexKeyMappingBuilder;
  }

  public void overrideNumVertices(int numVertices) {
    this.numVertices = numVertices;
  }

  public void dropVertexKeyMapping() {
    // Only the reference is dropped; key lookups afterwards throw IllegalStateException.
    vertexKeyMapping = null;
  }

  public int vertexKeyToId(int key) {
    return requireVertexKeyMapping().keyToIntId(key);
  }

  public int vertexKeyToId(long key) {
    return requireVertexKeyMapping().keyToIntId(key);
  }

  public int vertexKeyToId(String key) {
    return requireVertexKeyMapping().keyToIntId(key);
  }

  /**
   * Shared by all three lookups, so each fails the same way once the mapping is dropped.
   */
  private VertexKeyMappingBuilder requireVertexKeyMapping() {
    if (vertexKeyMapping == null) {
      throw new IllegalStateException("the vertex table has no key mapping");
    }
    return vertexKeyMapping;
  }
}
