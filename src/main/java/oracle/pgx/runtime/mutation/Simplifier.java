package oracle.pgx.runtime.mutation;

import java.util.Map;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PickingStrategy;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph simplification: removes parallel edges (same source and destination) and, if asked,
 * self-loops.
 */
public final class Simplifier {

  private static final Logger LOG = LoggerFactory.getLogger(Simplifier.class);

  private Simplifier() {
  }

  /**
   * Builds a new graph without the edges the strategy removes; the kept edges keep their order.
   * The vertex set is unchanged, so the vertex key mapping, the vertex properties (minus the
   * dropped ones) and the vertex labels stay valid as they are and are handed on. Given edge
   * properties (minus the dropped ones) and edge label are copied onto the kept edges, and so are
   * the keys of an edge key mapping. The input graph is left as it was; the
   * result has reverse edges if the input has them.
   *
   * @param vertexProps may be null; edgeProps, edgeLabel, vertexLabels may be null
   */
  public static MutationResult<GmGraph> simplify(DataStructureFactory dataStructureFactory, GmGraph graph,
      MutationStrategy strategy, PropertyMap vertexProps, PropertyMap edgeProps, GmStringProperty edgeLabel,
      GmSetProperty<String> vertexLabels) {
    PickingStrategy pickingStrategy = strategy.getPickingStrategy();
    // Only a PickAnyStrategy with isPickLast keeps the last parallel edge. Every other picking
    // strategy keeps the first.
    boolean pickLast = pickingStrategy instanceof PickingStrategy.PickAnyStrategy
        && ((PickingStrategy.PickAnyStrategy) pickingStrategy).isPickLast();
    int numVertices = graph.numVertices();
    IntArrayList kept = new IntArrayList();

    // numVertices + 1L is computed in long. Slot v holds the start of v's edges and slot
    // numVertices holds the total.
    LongArray begin = dataStructureFactory.allocateLongArray(numVertices + 1L, Initialize.NO_INIT);
    long numKept = 0;
    for (int v = 0; v < numVertices; v++) {
      begin.set(v, numKept);
      // This pass only counts. The second pass calls keptEdges again, so both passes pick the same
      // edges for each vertex.
      numKept += keptEdges(graph, v, strategy, pickLast, kept).size();
    }
    begin.set(numVertices, numKept);

    LongArray edgeKeys = graph.getEdgeKeys();
    // The new-to-old edge index table is needed only if some edge data must follow the kept edges.
    boolean copyEdgeData = (edgeProps != null && !edgeProps.isEmpty()) || edgeLabel != null || edgeKeys != null;
    // NO_INIT is enough because the loop below writes every slot in [0, numKept).
    IntArray vertexIndex = dataStructureFactory.allocateIntArray(numKept, Initialize.NO_INIT);
    LongArray oldEdges = copyEdgeData ? dataStructureFactory.allocateLongArray(numKept, Initialize.NO_INIT) : null;
    for (int v = 0; v < numVertices; v++) {
      long start = graph.getBegin(v);
      long position = begin.get(v);
      keptEdges(graph, v, strategy, pickLast, kept);
      for (int i = 0; i < kept.size(); i++, position++) {
        // Kept offsets are relative to the start of v's list, so the old edge is start + offset.
        long oldEdge = start + kept.getInt(i);
        vertexIndex.set(position, graph.getDestination(oldEdge));
        if (oldEdges != null) {
          oldEdges.set(position, oldEdge);
        }
      }
    }
    LOG.debug("simplification removed {} of {} edges", graph.numEdges() - numKept, graph.numEdges());

    GmGraph result = graph.isDirected() ? new GmGraph(dataStructureFactory) : new UndirectedGmGraph(dataStructureFactory);
    // The vertex key mapping object is shared with the input graph.
    result.overrideGraphData(begin, vertexIndex);
    result.overrideVertexKeyMapping(graph.getVertexKeyMapping());
    if (graph.hasReverseEdges()) {
      result.makeReverseEdges();
    }

    PropertyMap newVertexProps = new PropertyMap();
    if (vertexProps != null) {
      vertexProps.forEach((name, property) -> {
        if (!strategy.getDroppedVertexProperties().contains(name)) {
          // The same property object goes in, so the caller's vertex columns are shared.
          newVertexProps.put(name, property);
        }
      });
    }
    PropertyMap newEdgeProps = new PropertyMap();
    if (edgeProps != null) {
      for (Map.Entry<String, GmProperty<?>> entry : edgeProps.entrySet()) {
        if (!strategy.getDroppedEdgeProperties().contains(entry.getKey())) {
          GmProperty<?> property = entry.getValue();
          GmProperty<?> copy = JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, property.getType(), numKept);
          copyKept(property, copy, oldEdges);
          newEdgeProps.put(entry.getKey(), copy);
        }
      }
    }
    GmStringProperty newEdgeLabel = null;
    if (edgeLabel != null) {
      newEdgeLabel = JavaPropertyFactory.allocateStringProperty(dataStructureFactory, numKept, null, true);
      copyKept(edgeLabel, newEdgeLabel, oldEdges);
    }
    if (edgeKeys != null) {
      LongArray newEdgeKeys = dataStructureFactory.allocateLongArray(numKept, Initialize.NO_INIT);
      for (long e = 0; e < numKept; e++) {
        // oldEdges is non-null here because edgeKeys != null makes copyEdgeData true.
        newEdgeKeys.set(e, edgeKeys.get(oldEdges.get(e)));
      }
      result.createEdgeKeyMapping(newEdgeKeys);
    }
    if (oldEdges != null) {
      oldEdges.close();
    }
    return new MutationResult<>(result, newVertexProps, newEdgeProps, newEdgeLabel, vertexLabels);
  }

  /**
   * Offsets (within v's edge list, ascending) of the edges of v that stay. Of parallel edges, the
   * first stays, or the last if pickLast.
   */
  private static IntArrayList keptEdges(GmGraph graph, int v, MutationStrategy strategy, boolean pickLast,
      IntArrayList kept) {
    kept.clear();
    long start = graph.getBegin(v);
    // Throws if one vertex's degree exceeds the int range.
    int degree = Math.toIntExact(graph.getBegin(v + 1) - start);
    // With degree 0 or 1 no parallel edge is possible, so no set is made.
    IntOpenHashSet seen = strategy.isRemoveMultiEdges() && degree > 1 ? new IntOpenHashSet(degree) : null;
    for (int k = 0; k < degree; k++) {
      // Walking backwards makes the set keep the last parallel edge. For destinations [5,7,5],
      // offsets 2 and 1 are kept; offset 0 is dropped.
      int i = pickLast ? degree - 1 - k : k;
      int destination = graph.getDestination(start + i);
      // Self-loops go before the duplicate check, whatever isRemoveMultiEdges says.
      if (destination == v && !strategy.isKeepSelfLoops()) {
        continue;
      }
      if (seen == null || seen.add(destination)) {
        kept.add(i);
      }
    }
    if (pickLast) {
      // Restores ascending offsets, so kept edges keep their order: [2,1] becomes [1,2].
      IntArrays.reverse(kept.elements(), 0, kept.size());
    }
    return kept;
  }

  private static void copyKept(GmProperty<?> from, GmProperty<?> to, LongArray oldEdges) {
    // to.size() is numKept. oldEdges is non-null whenever this is called, since edge data was
    // asked for.
    for (long e = 0; e < to.size(); e++) {
      to.SET(e, from.GET(oldEdges.get(e)));
    }
  }
}
