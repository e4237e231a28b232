package oracle.pgx.runtime.vertexkeymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Builds the vertex key -> dense int id mapping while vertices are merged: each new key gets the
 * next id, a known key its existing one. The graph or vertex table that installs the builder then
 * uses it for lookups.
 * <p>
 * No locking: the mergers add keys in sequential loops, and the reader threads that look keys up
 * run only in later phases, after adding has finished (the thread pool hand-off orders the
 * writes before their reads). Concurrent reads of the open hash maps are safe.
 */
public interface VertexKeyMappingBuilder extends VertexKeyToIdConverter, MemoryResource {

  /**
   * Builder for keys of the given type. The maps live on the heap, so the factory is not needed.
   */
  static VertexKeyMappingBuilder createVertexKeyMappingBuilder(DataStructureFactory dataStructureFactory,
      IdType keyType) {
    // The switch has no default, so adding an IdType constant fails to compile until it has a
    // builder.
    return switch (keyType) {
      case INTEGER -> new IntVertexKeyMappingBuilder();
      case LONG -> new LongVertexKeyMappingBuilder();
      case STRING -> new StringVertexKeyMappingBuilder();
    };
  }

  /**
   * Ids are dense, 0 to getKeyCount() - 1, in order of first addition: adding 7, 3, 7 gives ids 0,
   * 1, 0. Each builder accepts only the overloads of its key type and throws
   * IllegalArgumentException for the others. The LONG builder's int overload widens.
   */
  int addNodeKey(int key);

  int addNodeKey(long key);

  int addNodeKey(String key);

  /** Number of distinct keys, i.e. of vertices. */
  int getKeyCount();

  /** Boxed key of the vertex with the given id. */
  Object intIdToKey(int id);

  /**
   * Frees nothing: the mergers close the builder after handing it to a graph or vertex table,
   * which keeps using the maps; they are released with the last reference.
   */
  @Override
  default void close() {
  }
}
