/*
 * Base table storer that unpacks vertex, edge and row tables with properties into the raw table,
 * its named properties and, for vertex and edge tables, its labels. It then forwards them to three
 * abstract per-table methods. Each public store call first records its overwrite flag in a shared
 * mutable field, so the subclass can read it during that call. The flag then stays until the next
 * call.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for table storers, delegates the tables with properties to the abstract
 * per-table store methods
 */
public abstract class AbstractTableStorer implements TableStorer {

  protected static final Logger LOG = LoggerFactory.getLogger(AbstractTableStorer.class);

  protected final GraphTableConfig tableConfig;
  protected final TaskContext origin;
  protected final RuntimeConfig runtimeConfig;
  /**
   * Not set by the constructor, so it reads false until the first store call; each call replaces
   * it.
   */
  protected boolean overwrite;

  public AbstractTableStorer(TaskContext origin, GraphTableConfig tableConfig) {
    this.origin = origin;
    this.runtimeConfig = origin.getRuntimeConfig();
    this.tableConfig = tableConfig;
  }

  public DataStructureFactory getDataStructureFactory() {
    return origin.getDataStructureFactory();
  }

  /**
   * A null context counts as never cancelled.
   */
  public static void checkCancelled(TaskContext origin) throws InterruptedException {
    if (origin != null && origin.isCancelled()) {
      throw new InterruptedException();
    }
  }

  @Override
  public void storeVertexTable(GmVertexTableWithProperties vertexTable, boolean overwriteFile) throws StorerException {
    // Set before forwarding because the abstract store method reads it instead of receiving it as
    // a parameter.
    this.overwrite = overwriteFile;
    GmSetProperty<String> vertexLabels = vertexTable.getVertexLabels();
    PropertyMap properties = vertexTable.getVertexPropertiesWithNames();
    storeVertexTable(vertexTable.getVertexTable(), properties, vertexLabels);
  }

  @Override
  public void storeEdgeTable(GmEdgeTableWithProperties edgeTable, boolean overwriteFiles) throws StorerException {
    this.overwrite = overwriteFiles;
    GmStringProperty edgeLabel = edgeTable.getEdgeLabel();
    PropertyMap properties = edgeTable.getEdgePropertiesWithNames();
    // Source and destination tables are passed unwrapped, without their properties or labels.
    storeEdgeTable(
        edgeTable.getEdgeTable(),
        edgeTable.getSourceTable().getVertexTable(),
        edgeTable.getDestinationTable().getVertexTable(),
        properties,
        edgeLabel
    );
  }

  @Override
  public void storeRowTable(GmRowTableWithProperties rowTable, boolean overwriteFiles) throws StorerException {
    this.overwrite = overwriteFiles;
    // Row tables carry no labels, so only the table and its named properties are forwarded.
    storeRowTable(rowTable.getRowTable(), rowTable.getPropertiesWithNames());
  }

  protected abstract void storeVertexTable(GmVertexTable vertexTable, PropertyMap properties, GmSetProperty<String> vertexLabels)
      throws StorerException;

  protected abstract void storeEdgeTable(GmEdgeTable edgeTable, GmVertexTable sourceTable, GmVertexTable destinationTable,
      PropertyMap properties, GmStringProperty edgeLabel) throws StorerException;

  protected abstract void storeRowTable(GmRowTable rowTable, PropertyMap properties) throws StorerException;

  protected boolean isKeyMappingEnabled() {
    return tableConfig.isKeyMappingEnabled();
  }

  protected boolean isLabelLoadingEnabled() {
    return tableConfig.isLabelLoadingEnabled();
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  @Override
  public void close() throws StorerException {
    // Default implementation - Do nothing
  }
}
