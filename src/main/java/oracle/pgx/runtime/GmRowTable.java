package oracle.pgx.runtime;

import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMappingBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Row table (no edges): its row count and row key mapping.
 */
public class GmRowTable {

  private KeyMappingBuilder keyMapping;
  private IdentityKeyMapping identityKeyMapping;
  /**
   * Zero until overrideNumRows is called.
   */
  private long numRows;

  /** Empty table; it holds no arrays, so the factory is not kept. */
  public GmRowTable(DataStructureFactory dataStructureFactory) {
  }

  /** Mapping built from the row keys. */
  public void overrideRowKeyMapping(KeyMappingBuilder keyMapping) {
    this.keyMapping = keyMapping;
    // The two mappings exclude each other: setting one clears the other.
    this.identityKeyMapping = null;
  }

  /** Row key == row index, for tables without keys. */
  public void overrideRowKeyMapping(IdentityKeyMapping keyMapping) {
    this.identityKeyMapping = keyMapping;
    this.keyMapping = null;
  }

  public void overrideNumRows(long numRows) {
    this.numRows = numRows;
  }

  public long numRows() {
    return numRows;
  }
}
