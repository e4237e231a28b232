package oracle.pgx.runtime;

import java.util.Collection;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A loaded edge table with its vertex tables, properties and edge label. Closing it leaves the
 * vertex tables open: they are closed as tables of their own.
 */
public class GmEdgeTableWithProperties extends GmEntityTableWithProperties {

  /**
   * Held for lookups only; close() leaves these tables open.
   */
  private final GmVertexTableWithProperties source;
  private final GmVertexTableWithProperties destination;
  private final GmEdgeTable edgeTable;
  private final GmStringProperty edgeLabel;

  public GmEdgeTableWithProperties(GmVertexTableWithProperties source, GmVertexTableWithProperties destination,
      GmEdgeTable edgeTable, PropertyMap properties, GmStringProperty edgeLabel) {
    super(properties);
    this.source = source;
    this.destination = destination;
    this.edgeTable = edgeTable;
    this.edgeLabel = edgeLabel;
  }

  public GmEdgeTable getEdgeTable() {
    return edgeTable;
  }

  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  public PropertyMap getEdgePropertiesWithNames() {
    return properties;
  }

  /** Live view of the property map's values: clearing it empties the map. */
  public Collection<GmProperty<?>> getProperties() {
    return properties.values();
  }

  public GmVertexTableWithProperties getSourceTable() {
    return source;
  }

  public GmVertexTableWithProperties getDestinationTable() {
    return destination;
  }

  @Override
  public void close() {
    // Order: the superclass part first, then the edge label, then the CSR. The vertex tables are
    // left open.
    super.close();
    AutoCloseableHelper.closeAll(edgeLabel);
    edgeTable.close();
  }
}
