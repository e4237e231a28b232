/*
 * Base storer that keeps the task context, its runtime config and the graph config. The
 * single-argument store unpacks labels, wraps the named vertex and edge properties in new
 * PropertyMap instances, and calls the labelled variant with overwrite set to true. The labelled
 * variant drops the labels and calls the four-argument variant, which throws
 * UnsupportedOperationException. Subclasses therefore override whichever level they need.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for graph storers, delegates the storeGraphAndProperties() variants to the
 * plain storeGraphAndProperties() method
 */
public abstract class AbstractStorer implements Storer {

  protected static final Logger LOG = LoggerFactory.getLogger(AbstractStorer.class);

  protected final GraphConfig graphConfig;
  protected final TaskContext origin;
  protected final RuntimeConfig runtimeConfig;

  public AbstractStorer(TaskContext origin, GraphConfig graphConfig) {
    this.origin = origin;
    // The runtime config is read once here, so later changes to the context's config are not seen.
    this.runtimeConfig = origin.getRuntimeConfig();
    this.graphConfig = graphConfig;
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
  public void storeGraphAndProperties(GmGraphWithProperties g)
      throws StorerException {

    GmSetProperty<String> vertexLabels = g.getVertexLabels();
    GmStringProperty edgeLabel = g.getEdgeLabel();

    // New PropertyMap instances are handed on instead of the maps the graph returns.
    PropertyMap modifiableVertexProps = new PropertyMap(g.getVertexPropertiesWithNames());
    PropertyMap modifiableEdgeProps = new PropertyMap(g.getEdgePropertiesWithNames());

    // This path always overwrites the target.
    storeGraphAndProperties(
        g.getGraph(), modifiableVertexProps, modifiableEdgeProps,
        vertexLabels, edgeLabel, true
    );
  }

  @Override
  public void storeGraphAndProperties(
      GmGraph graph, PropertyMap vertexProperties, PropertyMap edgeProperties,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, boolean overwriteFile
  ) throws StorerException {
    // Vertex labels and the edge label are discarded at this level.
    storeGraphAndProperties(graph, vertexProperties, edgeProperties, overwriteFile);
  }

  @Override
  public void storeGraphAndProperties(
      GmGraph g, PropertyMap nodeProps, PropertyMap edgeProps, boolean overwrite
  ) throws StorerException {
    throw new UnsupportedOperationException();
  }

  protected boolean isEdgeKeyMappingEnabled() {
    // Edge keys count as mapped when either an edge id index or an edge id mapping is configured.
    return graphConfig.getLoading().isCreateEdgeIdIndex()
        || graphConfig.getLoading().isCreateEdgeIdMapping();
  }

  protected boolean isEdgeLabelLoadingEnabled() {
    return graphConfig.getLoading().loadEdgeLabel();
  }

  protected boolean isVertexLabelsLoadingEnabled() {
    return graphConfig.getLoading().loadVertexLabels();
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  @Override
  public void close() throws StorerException {
    // Default implementation - Do nothing
  }
}
