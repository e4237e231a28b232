package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.objects.ObjectArrays;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * In-memory graph in CSR form: the out-edges of vertex v are the edges begin[v] .. begin[v+1]-1,
 * and vertexIndex[e] is the destination of edge e. Optionally holds the reverse (incoming) CSR, the
 * vertex key mapping and the edge key mapping. Built by one thread, then read from any.
 */
public class GmGraph implements MemoryResource {

  private final DataStructureFactory dataStructureFactory;

  private LongArray begin;
  private IntArray vertexIndex;

  /** Incoming edges of v: rBegin[v] .. rBegin[v+1]-1, each with its source and forward edge. */
  private LongArray rBegin;
  private IntArray rSource;
  private LongArray rForwardEdge;

  private VertexKeyMappingBuilder vertexKeyMapping;

  /** Key of each edge in CSR order, kept so that semi-sorting can move keys with their edges. */
  private LongArray edgeKeys;
  private Long2LongOpenHashMap edgeKeyToIndex;

  /** Empty graph; its data is installed with overrideGraphData and overrideVertexKeyMapping. */
  public GmGraph(DataStructureFactory dataStructureFactory) {
    this.dataStructureFactory = dataStructureFactory;
  }

  /**
   * One graph over all tables: vertex ids follow the vertex tables in list order (each table's
   * ids shifted by the vertices of the tables before it); the out-edges of a vertex are those of
   * each edge table sourced at its table, in list order, with destinations shifted the same way.
   * The tables' key mappings stay with the tables. Reverse edges are built if every edge table
   * has them.
   */
  public GmGraph(DataStructureFactory dataStructureFactory, List<GmVertexTable> vertexTables,
      List<GmEdgeTable> edgeTables) {
    this(dataStructureFactory);
    // Keyed by identity, so two distinct tables never share an offset even if they are equal; this
    // matches the == test on t.source below.
    Map<GmVertexTable, Integer> offsets = new IdentityHashMap<>();
    int numVertices = 0;
    for (GmVertexTable table : vertexTables) {
      offsets.put(table, numVertices);
      // addExact throws on overflow: vertex ids are ints, so the vertex count summed over all
      // tables must fit in an int.
      numVertices = Math.addExact(numVertices, table.numVertices());
    }
    long numEdges = 0;
    for (GmEdgeTable table : edgeTables) {
      // Every edge table must connect two listed vertex tables, or it would have no offset for its
      // ids.
      if (!offsets.containsKey(table.source) || !offsets.containsKey(table.destination)) {
        throw new IllegalArgumentException("edge table between vertex tables that are not part of the graph");
      }
      numEdges += table.csr.numEdges();
    }
    // One offset per vertex plus the closing one; the long sum keeps numVertices + 1 from
    // overflowing at Integer.MAX_VALUE.
    LongArray newBegin = dataStructureFactory.allocateLongArray(numVertices + 1L, Initialize.NO_INIT);
    IntArray newVertexIndex = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
    long e = 0;
    for (GmVertexTable vertexTable : vertexTables) {
      int offset = offsets.get(vertexTable);
      // Filtering keeps the list order of the edge tables, which is the order of a vertex's
      // out-edges by table.
      List<GmEdgeTable> outTables =
          edgeTables.stream().filter(t -> t.source == vertexTable).collect(Collectors.toList());
      for (int v = 0; v < vertexTable.numVertices(); v++) {
        // e only grows, so begin is non-decreasing and a vertex without edges gets an empty range.
        newBegin.set(offset + v, e);
        for (GmEdgeTable edgeTable : outTables) {
          int destinationOffset = offsets.get(edgeTable.destination);
          GmGraph csr = edgeTable.csr;
          // v is the table-local id, because an edge table's CSR is indexed by its source table's
          // own ids. Example: vertex tables of 3 and 2 vertices get offsets 0 and 3, so local
          // destination 1 in the second table becomes global vertex 4.
          for (long localEdge = csr.getBegin(v); localEdge < csr.getBegin(v + 1); localEdge++) {
            newVertexIndex.set(e++, destinationOffset + csr.getDestination(localEdge));
          }
        }
      }
    }
    // Closing offset: begin[numVertices] == numEdges, which numEdges() reads back.
    newBegin.set(numVertices, e);
    overrideGraphData(newBegin, newVertexIndex);
    // allMatch is true for an empty list, so the isEmpty test keeps a graph without edge tables
    // from getting reverse arrays.
    if (!edgeTables.isEmpty() && edgeTables.stream().allMatch(t -> t.csr.hasReverseEdges())) {
      makeReverseEdges();
    }
  }

  /** Installs the CSR arrays (begin: numVertices+1 offsets; vertexIndex: destination per edge). */
  public void overrideGraphData(LongArray begin, IntArray vertexIndex) {
    // The old array is closed only if a different object is passed; passing the installed array
    // again would otherwise close it.
    if (this.begin != null && this.begin != begin) {
      this.begin.close();
    }
    if (this.vertexIndex != null && this.vertexIndex != vertexIndex) {
      this.vertexIndex.close();
    }
    this.begin = begin;
    this.vertexIndex = vertexIndex;
    // built for the previous edges
    dropReverseEdges();
  }

  public void overrideVertexKeyMapping(VertexKeyMappingBuilder vertexKeyMappingBuilder) {
    // Only the reference is stored; close() forgets it but does not close it.
    this.vertexKeyMapping = vertexKeyMappingBuilder;
  }

  /**
   * Maps each edge key to its edge index; edgeKeys[e] is the key of edge e in CSR order. The graph
   * takes over the array.
   */
  public void createEdgeKeyMapping(LongArray edgeKeys) {
    // As in overrideGraphData, passing the installed array again must not close it.
    if (this.edgeKeys != null && this.edgeKeys != edgeKeys) {
      this.edgeKeys.close();
    }
    this.edgeKeys = edgeKeys;
    rebuildEdgeKeyMapping();
  }

  /** Key of each edge in CSR order, or null without an edge key mapping. */
  public LongArray getEdgeKeys() {
    return edgeKeys;
  }

  void dropEdgeKeyMapping() {
    AutoCloseableHelper.closeAll(edgeKeys);
    edgeKeys = null;
    edgeKeyToIndex = null;
  }

  private void rebuildEdgeKeyMapping() {
    long n = edgeKeys.length();
    // toIntExact: the hash map takes an int capacity, so more than Integer.MAX_VALUE edge keys
    // throw here. If a key repeats, the later edge wins.
    Long2LongOpenHashMap map = new Long2LongOpenHashMap(Math.toIntExact(n));
    // -1 marks an unknown key, and edgeKeyToId returns it as is.
    map.defaultReturnValue(-1);
    for (long e = 0; e < n; e++) {
      map.put(edgeKeys.get(e), e);
    }
    edgeKeyToIndex = map;
  }

  /**
   * Orders the out-edges of each vertex by destination (stable, so parallel edges keep their
   * order) and moves the edge label, the given edge properties and the edge keys with them.
   * Sequential: the columns' setters are not known to be thread-safe.
   */
  public void doSemiSort(ObjectHolder<GmStringProperty> edgeLabel, List<GmProperty<?>> edgeProperties) {
    // A copy, so adding the label does not change the caller's list.
    List<GmProperty<?>> columns = new ArrayList<>(edgeProperties);
    if (edgeLabel != null && edgeLabel.get() != null) {
      columns.add(edgeLabel.get());
    }
    // Scratch buffers are reused across vertices and only grown, so their size follows the largest
    // degree seen.
    int[] destinations = IntArrays.EMPTY_ARRAY;
    int[] order = IntArrays.EMPTY_ARRAY;
    Object[] values = ObjectArrays.EMPTY_ARRAY;
    long[] keys = LongArrays.EMPTY_ARRAY;
    int numVertices = numVertices();
    for (int v = 0; v < numVertices; v++) {
      long start = begin.get(v);
      // toIntExact: the scratch buffers are Java arrays, so a degree above Integer.MAX_VALUE
      // throws.
      int degree = Math.toIntExact(begin.get(v + 1) - start);
      // Fewer than two edges are already in order.
      if (degree < 2) {
        continue;
      }
      destinations = IntArrays.ensureCapacity(destinations, degree);
      order = IntArrays.ensureCapacity(order, degree);
      for (int i = 0; i < degree; i++) {
        destinations[i] = vertexIndex.get(start + i);
        order[i] = i;
      }
      // A final alias, because the lambda cannot capture the reassigned variable.
      final int[] dest = destinations;
      // order[i] is the old position of the edge that moves to slot i. Example: destinations [5,
      // 2, 5] give order [1, 0, 2]; the two edges to 5 keep their relative order.
      IntArrays.mergeSort(order, 0, degree, (a, b) -> Integer.compare(dest[a], dest[b]));
      for (int i = 0; i < degree; i++) {
        if (order[i] != i) {
          vertexIndex.set(start + i, dest[order[i]]);
        }
      }
      values = ObjectArrays.ensureCapacity(values, degree);
      for (GmProperty<?> column : columns) {
        for (int i = 0; i < degree; i++) {
          // All old values are read before any write, because the writes go to the same slots.
          values[i] = column.GET(start + i);
        }
        for (int i = 0; i < degree; i++) {
          // no write where the value stays the same: single-valued columns (a table's edge label)
          // then see no writes at all
          if (order[i] != i && !Objects.equals(values[i], values[order[i]])) {
            column.SET(start + i, values[order[i]]);
          }
        }
      }
      if (edgeKeys != null) {
        // Keys are copied out first for the same reason, then every slot is rewritten.
        keys = LongArrays.ensureCapacity(keys, degree);
        for (int i = 0; i < degree; i++) {
          keys[i] = edgeKeys.get(start + i);
        }
        for (int i = 0; i < degree; i++) {
          edgeKeys.set(start + i, keys[order[i]]);
        }
      }
    }
    if (edgeKeys != null) {
      // The keys have moved, so the key-to-index map is rebuilt.
      rebuildEdgeKeyMapping();
    }
    if (hasReverseEdges()) {
      // Forward edge indices changed with the sort. The previous target count is reused, since it
      // can differ from numVertices for an edge table's CSR.
      makeReverseEdges(Math.toIntExact(rBegin.length() - 1));
    }
  }

  /** Builds the incoming-edge CSR; each vertex's incoming edges come in order of their source. */
  public void makeReverseEdges() {
    makeReverseEdges(numVertices());
  }

  /** Reverse CSR over numTargets destination vertices (an edge table's destination table). */
  void makeReverseEdges(int numTargets) {
    // The old arrays are freed first; if an allocation below throws, the graph is left without
    // reverse edges.
    dropReverseEdges();
    long numEdges = numEdges();
    LongArray reverseBegin = dataStructureFactory.allocateLongArray(numTargets + 1L, Initialize.NO_INIT);
    // NO_INIT allocation, so the counters are zeroed here.
    for (int d = 0; d <= numTargets; d++) {
      reverseBegin.set(d, 0L);
    }
    // count the in-degree of d into slot d+1, then prefix-sum: slot d = start of d
    for (long e = 0; e < numEdges; e++) {
      // Every destination must be below numTargets. Example: destinations 0, 2, 2 with numTargets
      // 3 give counts [0, 1, 0, 2] and prefix sums [0, 1, 1, 3].
      int d = vertexIndex.get(e) + 1;
      reverseBegin.set(d, reverseBegin.get(d) + 1);
    }
    for (int d = 1; d <= numTargets; d++) {
      reverseBegin.set(d, reverseBegin.get(d) + reverseBegin.get(d - 1));
    }
    IntArray sources = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
    LongArray forwardEdges = dataStructureFactory.allocateLongArray(numEdges, Initialize.NO_INIT);
    int numSources = numVertices();
    // Sources are visited in increasing order, so each vertex's incoming edges come sorted by
    // source.
    for (int v = 0; v < numSources; v++) {
      for (long e = begin.get(v); e < begin.get(v + 1); e++) {
        int d = vertexIndex.get(e);
        long position = reverseBegin.get(d);
        sources.set(position, v);
        forwardEdges.set(position, e);
        // Slot d becomes d's next free position; in the example it ends as [1, 1, 3, 3], and the
        // shift below restores [0, 1, 1, 3].
        reverseBegin.set(d, position + 1);
      }
    }
    // slot d now holds the end of d, i.e. the start of d+1: shift back by one
    for (int d = numTargets; d > 0; d--) {
      reverseBegin.set(d, reverseBegin.get(d - 1));
    }
    reverseBegin.set(0, 0L);
    rBegin = reverseBegin;
    rSource = sources;
    rForwardEdge = forwardEdges;
  }

  private void dropReverseEdges() {
    AutoCloseableHelper.closeAll(rBegin, rSource, rForwardEdge);
    rBegin = null;
    rSource = null;
    rForwardEdge = null;
  }

  public DataStructureFactory getArrayFactory() {
    return dataStructureFactory;
  }

  public int numVertices() {
    // A graph with no CSR installed counts as empty.
    return begin == null ? 0 : Math.toIntExact(begin.length() - 1);
  }

  public long numEdges() {
    return begin == null ? 0 : begin.get(numVertices());
  }

  public boolean isDirected() {
    // Always true, so GmGraphWithProperties always builds a graph-level edge label.
    return true;
  }

  /** First out-edge of v; getBegin(v + 1) is one past its last. */
  public long getBegin(int v) {
    return begin.get(v);
  }

  public int getDestination(long e) {
    return vertexIndex.get(e);
  }

  public boolean hasReverseEdges() {
    return rBegin != null;
  }

  /** First incoming edge of v; getReverseBegin(v + 1) is one past its last. */
  public long getReverseBegin(int v) {
    return rBegin.get(v);
  }

  public int getReverseSource(long reverseEdge) {
    return rSource.get(reverseEdge);
  }

  /** Index of the out-edge a reverse edge stands for. */
  public long getForwardEdge(long reverseEdge) {
    return rForwardEdge.get(reverseEdge);
  }

  /** The installed vertex key mapping, or null if there is none. */
  public VertexKeyMappingBuilder getVertexKeyMapping() {
    return vertexKeyMapping;
  }

  /** Vertex id of the key, -1 if unknown. */
  public int vertexKeyToId(Object key) {
    return requireVertexKeyMapping().keyToIntId(key);
  }

  public Object getVertexKey(int id) {
    return requireVertexKeyMapping().intIdToKey(id);
  }

  /** Edge index of the edge key, -1 if unknown. */
  public long edgeKeyToId(long key) {
    if (edgeKeyToIndex == null) {
      throw new IllegalStateException("the graph has no edge key mapping");
    }
    return edgeKeyToIndex.get(key);
  }

  private VertexKeyMappingBuilder requireVertexKeyMapping() {
    if (vertexKeyMapping == null) {
      throw new IllegalStateException("the graph has no vertex key mapping");
    }
    return vertexKeyMapping;
  }

  /**
   * Frees the arrays. The vertex key mapping is left alone: it belongs to the merger that built it
   * and may be shared with graphs derived from this one.
   */
  @Override
  public void close() {
    dropReverseEdges();
    dropEdgeKeyMapping();
    AutoCloseableHelper.closeAll(begin, vertexIndex);
    begin = null;
    vertexIndex = null;
    vertexKeyMapping = null;
  }
}
