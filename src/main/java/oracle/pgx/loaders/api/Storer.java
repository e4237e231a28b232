package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Storer persists/stores the components of a {@link GmGraphWithProperties}
 * (i.e. the graph and its properties) into a data source.
 */

public interface Storer extends AutoCloseable {

  /**
   * Store a gm-graph and its properties into a data source through a single method.
   *
   * @param graphWithProperties  the gm-graph and its properties
   *
   * @throws StorerException if the graph or its properties could not be stored
   */
  public void storeGraphAndProperties(GmGraphWithProperties graphWithProperties) throws StorerException;

  /**
   * Store/persist a gm-graph and its properties into a data source through a single method.
   * The vertex and edge properties are specified by their corresponding {@link PropertyMap}
   * objects.
   *
   * @param graph  the gm-graph to persist
   * @param vertexProperties  the map containing the vertex properties of the graph
   * @param edgeProperties  the map containing the edge properties of the graph
   * @param allowOverwrite  flag to indicate whether an existing graph can be overwritten if found
   *
   * @throws StorerException if the graph or its properties could not be stored
   */
  public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProperties,
      PropertyMap edgeProperties, boolean allowOverwrite) throws StorerException;

  /**
   * Store/persist a gm-graph and its properties into a data source through a single method.
   *
   * <p>The vertex and edge properties are specified by their corresponding {@link PropertyMap}
   * objects.
   *
   * @param graph  the gm-graph to persist
   * @param vertexProperties  the map containing the vertex properties of the graph
   * @param edgeProperties  the map containing the edge properties of the graph
   * @param multiVertexLabels  the optional multi-vertex labels to store
   * @param vertexNames  the optional vertex labels to store
   * @param allowOverwrite  flag to indicate whether an existing graph can be overwritten if found
   *
   * @throws StorerException if the graph or its properties could not be stored
   */
  public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProperties,
      PropertyMap edgeProperties, GmSetProperty<String> multiVertexLabels, GmStringProperty vertexNames,
      boolean allowOverwrite) throws StorerException;

  /**
   * Narrows close to StorerException so callers need not catch a general Exception.
   */
  @Override
  public void close() throws StorerException;
}
