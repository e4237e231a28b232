package oracle.pgx.common.mutations;

import java.util.Collection;
import java.util.Collections;

/**
 * Describes a graph simplification: which edges go and which properties the result leaves out.
 */
public class MutationStrategy {

  private final Collection<String> droppedVertexProperties;
  /**
   * Self-loop handling and multi-edge removal are set independently.
   */
  private final boolean keepSelfLoops;
  private final Collection<String> droppedEdgeProperties;
  private final boolean removeMultiEdges;
  private final PickingStrategy pickingStrategy;

  /**
   * @param newGraphName name for the result; graphs carry no name here, so it is not kept
   * @param droppedVertexProperties names of vertex properties left out of the result (null: none)
   * @param keepSelfLoops whether edges from a vertex to itself are kept
   * @param droppedEdgeProperties names of edge properties left out of the result (null: none)
   * @param removeMultiEdges whether parallel edges are reduced to one
   * @param pickingStrategy which of the parallel edges is kept
   */
  public MutationStrategy(String newGraphName, Collection<String> droppedVertexProperties, boolean keepSelfLoops,
      Collection<String> droppedEdgeProperties, boolean removeMultiEdges, PickingStrategy pickingStrategy) {
    // Null becomes an empty set, so readers need no null check. A given collection is kept as
    // passed, not copied.
    this.droppedVertexProperties = droppedVertexProperties == null ? Collections.emptySet() : droppedVertexProperties;
    this.keepSelfLoops = keepSelfLoops;
    this.droppedEdgeProperties = droppedEdgeProperties == null ? Collections.emptySet() : droppedEdgeProperties;
    this.removeMultiEdges = removeMultiEdges;
    // Stored as given. The removeMultiEdges flag and this strategy are each kept as passed,
    // whatever the other's value.
    this.pickingStrategy = pickingStrategy;
  }

  public Collection<String> getDroppedVertexProperties() {
    return droppedVertexProperties;
  }

  public boolean isKeepSelfLoops() {
    return keepSelfLoops;
  }

  public Collection<String> getDroppedEdgeProperties() {
    return droppedEdgeProperties;
  }

  public boolean isRemoveMultiEdges() {
    return removeMultiEdges;
  }

  public PickingStrategy getPickingStrategy() {
    return pickingStrategy;
  }
}
