package oracle.pgx.runtime.keymapping;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Builds the row key -> dense long row id mapping of a row table: each new key gets the next id,
 * a known key its existing one. Keys are added from one thread (RowTableMerger's sequential loop).
 */
public interface KeyMappingBuilder extends MemoryResource {

  /** Builder for keys of the given type. The maps live on the heap, so the factory is not needed. */
  static KeyMappingBuilder createKeyMappingBuilder(DataStructureFactory dataStructureFactory, IdType keyType) {
    // keyType alone picks the map; dataStructureFactory is unused.
    return new OpenHashKeyMappingBuilder(keyType);
  }

  /**
   * Each addKey returns the key's id. New keys get 0, 1, 2, ... in order of first addition; a
   * repeated key gets its earlier id.
   */
  long addKey(int key);

  long addKey(long key);

  long addKey(String key);

  /** Number of distinct keys added. */
  long getKeyCount();

  /**
   * Frees nothing: RowTableMerger closes the builder after handing it to the row table, which
   * keeps it; the maps are released with the last reference.
   */
  @Override
  default void close() {
  }
}
