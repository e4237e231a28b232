package oracle.pgx.runtime.mutation;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Result of a mutation (simplify, undirect, a post filter): the new graph and its properties,
 * re-indexed for it. Callers take the properties from the public fields.
 */
public class MutationResult<G extends GmGraph> implements MemoryResource {

  /**
   * Handed out as built; close never frees them.
   */
  public final PropertyMap vertexProps;
  public final PropertyMap edgeProps;
  /** Edge label of the new graph, or null. */
  public final GmStringProperty edgeLabels;
  /** Vertex labels of the new graph, or null. */
  public final GmSetProperty<String> vertexLabels;

  private final G graph;
  /**
   * Once set it stays set, so close will not free the graph afterwards.
   */
  private boolean graphTaken;

  public MutationResult(G graph, PropertyMap vertexProps, PropertyMap edgeProps, GmStringProperty edgeLabels,
      GmSetProperty<String> vertexLabels) {
    this.graph = graph;
    this.vertexProps = vertexProps;
    this.edgeProps = edgeProps;
    this.edgeLabels = edgeLabels;
    this.vertexLabels = vertexLabels;
  }

  /** The new graph; from now on it belongs to the caller. */
  public G getGraph() {
    // Marked taken even if the caller drops the graph; after this, freeing it is the caller's job.
    graphTaken = true;
    return graph;
  }

  /**
   * Frees the graph if nobody took it. The properties are left alone: callers copy the maps, and
   * their columns may be shared with the input graph's.
   */
  @Override
  public void close() {
    if (!graphTaken) {
      graph.close();
    }
  }
}
