/*
 * Keeps the arguments of the most recent store call in static fields that tests read after the
 * library stores a graph. The closed flag shows whether close came after that store.
 */
package oracle.pgx.loaders.testplugin;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.AbstractStorer;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Test storer that keeps what the library handed to the plug-in's store method.
 */
public class RecordingStorer extends AbstractStorer {

  /**
   * Holds the graph, the two property maps, the labels and the overwrite flag, in the store
   * method's parameter order; it stays null until a store happens.
   */
  public static volatile Object[] lastStored;

  public static volatile boolean closed;

  public RecordingStorer(TaskContext origin, GraphConfig graphConfig) {
    super(origin, graphConfig);
  }

  @Override
  public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, boolean overwriteFile) {
    lastStored = new Object[] {graph, vertexProperties, edgeProperties, vertexLabels, edgeLabel, overwriteFile};
    // Each store resets the flag, so a close from an earlier store is not taken as one that
    // followed this store.
    closed = false;
  }

  @Override
  public void close() {
    closed = true;
  }
}
