package oracle.pgx.runtime.mutation;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Turns a directed graph into an undirected one.
 */
public final class Undirect {

  private Undirect() {
  }

  /**
   * Stores every edge u-v at both u and v (a self-loop once, its two directions being the same),
   * with each vertex's neighbours sorted. No edge data is passed in, so the result has no edge
   * properties, label or edge key mapping; its property maps are empty. Reverse edges are built if
   * the input has them.
   *
   * @param removeSelfLoops drop edges from a vertex to itself
   * @param removeParallelEdges keep one entry per neighbour (u->v and v->u also become one edge)
   * @param keepVertexKeyMapping share the input's vertex key mapping (the vertex set is unchanged)
   */
  public static MutationResult<UndirectedGmGraph> undirect(DataStructureFactory dataStructureFactory, GmGraph graph,
      boolean removeSelfLoops, boolean removeParallelEdges, boolean keepVertexKeyMapping) {
    int numVertices = graph.numVertices();
    LongArray begin = dataStructureFactory.allocateLongArray(numVertices + 1L, Initialize.NO_INIT);
    // Zeroed by hand because NO_INIT leaves it unset and the counts add up.
    for (int v = 0; v <= numVertices; v++) {
      begin.set(v, 0L);
    }
    // degree of v into slot v+1, then prefix-sum: slot v = start of v
    for (int u = 0; u < numVertices; u++) {
      for (long e = graph.getBegin(u); e < graph.getBegin(u + 1); e++) {
        int v = graph.getDestination(e);
        if (u != v) {
          // A non-loop edge counts at both ends. For edges 0->1 and 1->1, the counts are [0,1,2]
          // and the prefix sums are [0,1,3].
          increment(begin, u + 1);
          increment(begin, v + 1);
        } else if (!removeSelfLoops) {
          increment(begin, u + 1);
        }
      }
    }
    for (int v = 1; v <= numVertices; v++) {
      begin.set(v, begin.get(v) + begin.get(v - 1));
    }
    long numEntries = begin.get(numVertices);
    IntArray neighbours = dataStructureFactory.allocateIntArray(numEntries, Initialize.NO_INIT);
    for (int u = 0; u < numVertices; u++) {
      for (long e = graph.getBegin(u); e < graph.getBegin(u + 1); e++) {
        int v = graph.getDestination(e);
        if (u != v) {
          // increment returns the write cursor of the vertex. Afterwards slot v holds the end of
          // v's list.
          neighbours.set(increment(begin, u), v);
          neighbours.set(increment(begin, v), u);
        } else if (!removeSelfLoops) {
          neighbours.set(increment(begin, u), u);
        }
      }
    }
    // slot v now holds the end of v; the pass below reads it before setting the start of v there.
    // It sorts each list, compacting in place when parallel edges go: the write position never
    // passes the start of the list being read
    int[] buffer = IntArrays.EMPTY_ARRAY;
    long write = 0;
    long readStart = 0;
    for (int v = 0; v < numVertices; v++) {
      long readEnd = begin.get(v);
      // readStart is the previous vertex's end, because slot v no longer holds v's start.
      int degree = Math.toIntExact(readEnd - readStart);
      buffer = IntArrays.ensureCapacity(buffer, degree);
      for (int i = 0; i < degree; i++) {
        buffer[i] = neighbours.get(readStart + i);
      }
      // Sorting puts equal neighbours side by side, so the previous-value check drops duplicates.
      // u->v and v->u both leave v at u.
      IntArrays.quickSort(buffer, 0, degree);
      begin.set(v, write);
      for (int i = 0; i < degree; i++) {
        if (!removeParallelEdges || i == 0 || buffer[i] != buffer[i - 1]) {
          neighbours.set(write++, buffer[i]);
        }
      }
      readStart = readEnd;
    }
    begin.set(numVertices, write);
    // A shorter copy is made only when entries were dropped; the old array is freed.
    if (write < numEntries) {
      IntArray trimmed = dataStructureFactory.allocateIntArray(write, Initialize.NO_INIT);
      for (long i = 0; i < write; i++) {
        trimmed.set(i, neighbours.get(i));
      }
      neighbours.close();
      neighbours = trimmed;
    }

    UndirectedGmGraph result = new UndirectedGmGraph(dataStructureFactory);
    result.overrideGraphData(begin, neighbours);
    if (keepVertexKeyMapping) {
      result.overrideVertexKeyMapping(graph.getVertexKeyMapping());
    }
    if (graph.hasReverseEdges()) {
      result.makeReverseEdges();
    }
    // Undirect drops labels and edge data, so both label fields are null.
    return new MutationResult<>(result, new PropertyMap(), new PropertyMap(), null, null);
  }

  /** Adds one to slot i; returns the old value. */
  private static long increment(LongArray array, int i) {
    long old = array.get(i);
    array.set(i, old + 1);
    return old;
  }
}
