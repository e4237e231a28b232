package oracle.pgx.runtime;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A loaded vertex, edge or row table with its properties; closing frees the table's data.
 */
public abstract class GmEntityTableWithProperties implements MemoryResource {

  /** The table's properties by name (live map, as given). */
  protected final PropertyMap properties;

  protected GmEntityTableWithProperties(PropertyMap properties) {
    this.properties = properties;
  }

  /** Closes the properties; subclasses also free their table and labels. */
  @Override
  public void close() {
    // Only the columns are closed; the map keeps its entries, which then refer to closed columns.
    AutoCloseableHelper.closeAll(properties.values());
  }
}
