/*
 * Pairs a vertex table with its named property columns and its label set column, which
 * GmGraphWithProperties merges across tables; a null label column is tolerated there.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A loaded vertex table with its properties and labels.
 */
public class GmVertexTableWithProperties extends GmEntityTableWithProperties {

  private final GmVertexTable vertexTable;
  private final GmSetProperty<String> vertexLabels;

  public GmVertexTableWithProperties(GmVertexTable vertexTable, PropertyMap properties,
      GmSetProperty<String> vertexLabels) {
    super(properties);
    this.vertexTable = vertexTable;
    this.vertexLabels = vertexLabels;
  }

  public GmVertexTable getVertexTable() {
    return vertexTable;
  }

  public GmSetProperty<String> getVertexLabels() {
    return vertexLabels;
  }

  public PropertyMap getVertexPropertiesWithNames() {
    return properties;
  }

  /**
   * Closing releases the inherited properties, then the labels, then drops the table's key
   * mapping, after which any vertexKeyToId call on that table throws IllegalStateException.
   */
  @Override
  public void close() {
    super.close();
    AutoCloseableHelper.closeAll(vertexLabels);
    vertexTable.dropVertexKeyMapping();
  }
}
