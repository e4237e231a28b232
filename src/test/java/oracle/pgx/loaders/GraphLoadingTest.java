/*
 * Tests that load a four-vertex, five-edge graph, given as rows, through GraphIo.loadGraph and
 * check its structure, properties, labels and edge keys. smallGraph builds the rows from
 * caller-supplied keys, so one fixture serves long and string keys and both the CSV and ADJ_LIST
 * formats. assertSmallGraph compares every load against EDGES and REVERSE_EDGES. The later tests
 * start from the same fixture and overwrite single rows by index to add labels. Those overwrites
 * depend on the order in which smallGraph inserts its rows.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.testplugin.Graphs;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Whole graphs loaded through GraphIo and the test plug-in.
 */
class GraphLoadingTest {

  /**
   * Vertex rows are key, labels, age and name. Edge rows are edge key, source key, destination
   * key, label, weight and kind. Rows keep insertion order, so vertexRows index 0 is k1, index 2
   * is k3, and edgeRows index 0 is edge key 10.
   */
  static RowsGraphConfig smallGraph(Format format, IdType keyType, Object k1, Object k2, Object k3, Object k4) {
    RowsGraphConfig config = new RowsGraphConfig();
    config.setFormat(format).setVertexIdType(keyType)
        .setVertexProps(List.of(new GraphPropertyConfig("age", PropertyType.INTEGER),
            new GraphPropertyConfig("name", PropertyType.STRING)))
        .setEdgeProps(List.of(new GraphPropertyConfig("weight", PropertyType.DOUBLE),
            new GraphPropertyConfig("kind", PropertyType.STRING)));
    return config
        .vertex(k1, null, 31, "ann").vertex(k2, null, 42, "bob").vertex(k3, null, 53, "cid").vertex(k4, null, 64, "dan")
        .edge(10L, k1, k3, null, 1.5, "x").edge(11L, k1, k2, null, 2.5, "y").edge(12L, k3, k1, null, 3.5, "z")
        .edge(13L, k4, k3, null, 4.5, "w").edge(14L, k2, k3, null, 5.5, "v");
  }

  /**
   * Lists the edges as source, destination, weight and kind, ordered by source and then
   * destination. Edge 11 (1->2) therefore precedes edge 10 (1->3), even though edge 10 was added
   * first.
   */
  static final List<String> EDGES = List.of("1->2 2.5 y", "1->3 1.5 x", "2->3 5.5 v", "3->1 3.5 z", "4->3 4.5 w");

  /**
   * Lists the same five edges grouped by destination and ordered by source within each group.
   * "1<-3 3.5 z" is edge 12, from 3 into 1.
   */
  static final List<String> REVERSE_EDGES = List.of("1<-3 3.5 z", "2<-1 2.5 y", "3<-1 1.5 x", "3<-2 5.5 v",
      "3<-4 4.5 w");

  /**
   * The keys are passed as objects, so the expected vertex text uses their string form. Both 1L
   * and "1" give "1 31 ann".
   */
  private static void assertSmallGraph(GmGraphWithProperties loaded, Object k1, Object k4) {
    GmGraph graph = loaded.getGraph();
    assertEquals(4, graph.numVertices());
    assertEquals(5, graph.numEdges());
    // semi-sorted: each vertex's edges ordered by destination, properties moved along
    assertEquals(EDGES, Graphs.edges(graph, loaded.getEdgePropertiesWithNames()));
    assertEquals(REVERSE_EDGES, Graphs.reverseEdges(graph, loaded.getEdgePropertiesWithNames()));
    assertEquals(k1 + " 31 ann", Graphs.vertex(graph, loaded.getVertexPropertiesWithNames(), k1));
    assertEquals(k4 + " 64 dan", Graphs.vertex(graph, loaded.getVertexPropertiesWithNames(), k4));
  }

  @Test
  void loadsSeparatedInputWithLongKeys() throws Exception {
    GmGraphWithProperties loaded = GraphIo.loadGraph(smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L));
    assertSmallGraph(loaded, 1L, 4L);
  }

  @Test
  void loadsSeparatedInputWithStringKeys() throws Exception {
    // String keys "1" to "4" print the same as 1L to 4L, so the long-key expectations hold
    // unchanged.
    GmGraphWithProperties loaded = GraphIo.loadGraph(smallGraph(Format.CSV, IdType.STRING, "1", "2", "3", "4"));
    assertSmallGraph(loaded, "1", "4");
  }

  @Test
  void loadsCombinedStreamLikeSeparatedInput() throws Exception {
    // The same rows in ADJ_LIST format must produce exactly the graph that the CSV load gives.
    GmGraphWithProperties loaded = GraphIo.loadGraph(smallGraph(Format.ADJ_LIST, IdType.LONG, 1L, 2L, 3L, 4L));
    assertSmallGraph(loaded, 1L, 4L);
  }

  @Test
  void loadsLabelsAndEdgeKeys() throws Exception {
    RowsGraphConfig config = smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L);
    // The second column now carries a label set instead of null. Vertex 2 keeps null and is
    // checked below as having no labels.
    config.vertexRows.set(0, new Object[] {1L, Set.of("person", "admin"), 31, "ann"});
    config.vertexRows.set(2, new Object[] {3L, Set.of("person"), 53, "cid"});
    // Only edge 10 (1->3) gets a label. Every other edge keeps a null label.
    config.edgeRows.set(0, new Object[] {10L, 1L, 3L, "knows", 1.5, "x"});
    // All three switches are needed, or getVertexLabels, getEdgeLabel and edgeKeyToId have nothing
    // to read.
    config.getLoading().setLoadVertexLabels(true).setLoadEdgeLabel(true).setCreateEdgeIdMapping(true);
    GmGraphWithProperties loaded = GraphIo.loadGraph(config);
    GmGraph graph = loaded.getGraph();

    GmProperty<Set<String>> labels = loaded.getVertexLabels();
    assertEquals(Set.of("person", "admin"), labels.GET(graph.vertexKeyToId(1L)));
    assertEquals(Set.of("person"), labels.GET(graph.vertexKeyToId(3L)));
    // A null label column loads as an empty set, not as a missing value.
    assertEquals(Set.of(), labels.GET(graph.vertexKeyToId(2L)));
    // edge keys map to the edge's index after semi-sorting, and the label moved with the edge
    long knows = graph.edgeKeyToId(10L);
    assertEquals(3L, graph.getVertexKey(graph.getDestination(knows)));
    assertEquals("knows", loaded.getEdgeLabel().GET(knows));
    // The test indexes the edge list by the id mapped from key 13. In EDGES that is position 4,
    // the only edge out of vertex 4.
    assertEquals("4->3 4.5 w", Graphs.edges(graph, loaded.getEdgePropertiesWithNames()).get((int) graph.edgeKeyToId(13L)));
    // A null edge label reads back as the empty string.
    assertEquals("", loaded.getEdgeLabel().GET(graph.edgeKeyToId(13L)));
  }

  @Test
  void splitsLabelTextByTheDelimiter() throws Exception {
    RowsGraphConfig config = smallGraph(Format.ADJ_LIST, IdType.LONG, 1L, 2L, 3L, 4L);
    // Labels arrive here as one string. The delimiter set below splits "person|admin" into two
    // labels.
    config.vertexRows.set(0, new Object[] {1L, "person|admin", 31, "ann"});
    config.getLoading().setLoadVertexLabels(true).setPropertyValueDelimiter("|");
    GmGraphWithProperties loaded = GraphIo.loadGraph(config);

    assertEquals(Set.of("person", "admin"), loaded.getVertexLabels().GET(loaded.getGraph().vertexKeyToId(1L)));
    // Vertex 4 keeps its null label column, so it has no labels.
    assertEquals(Set.of(), loaded.getVertexLabels().GET(loaded.getGraph().vertexKeyToId(4L)));
  }

  @Test
  void usesAPropertyValueAsLabel() throws Exception {
    RowsGraphConfig config = smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L);
    // the plug-in hands the value of the property over as the vertex's label
    config.vertexRows.replaceAll(row -> new Object[] {row[0], row[3], row[2], row[3]});
    config.getLoading().setLoadVertexLabels(true).setUseVertexPropertyValueAsLabel("name");
    GmGraphWithProperties loaded = GraphIo.loadGraph(config);

    assertEquals(Set.of("bob"), loaded.getVertexLabels().GET(loaded.getGraph().vertexKeyToId(2L)));
  }
}
