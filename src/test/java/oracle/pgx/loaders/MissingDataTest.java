/*
 * Loads small row-based graphs through GraphIo and checks what the error-handling settings do in
 * two cases: an edge names a vertex that was never loaded, or a vertex row lacks a property value.
 * Each helper builds a fresh RowsGraphConfig with one setting varied. Each test loads it once per
 * setting and then compares the thrown error, the captured warnings, or the graph read back as
 * text through Graphs.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMismatch;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.testplugin.Graphs;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;

/**
 * Edges to vertices that were not loaded, and elements without a value of a property.
 */
class MissingDataTest {

  /** The small graph of GraphLoadingTest plus edge 15 from vertex 2 to the unknown vertex 9. */
  private static RowsGraphConfig withEdgeToUnknownVertex(Format format, OnMissingVertex onMissingVertex) {
    // Vertices 1 to 4 are loaded, so key 9 exists only as the destination of edge 15. Its values
    // 6.5 and "u" become its two edge property values, as the expected text "2->9 6.5 u" below
    // shows.
    RowsGraphConfig config = GraphLoadingTest.smallGraph(format, IdType.LONG, 1L, 2L, 3L, 4L)
        .edge(15L, 2L, 9L, null, 6.5, "u");
    // The missing-vertex policy is the only thing the callers vary, so the same rows yield an
    // error, a dropped edge or a created vertex.
    config.getErrorHandling().setOnMissingVertex(onMissingVertex);
    return config;
  }

  @Test
  void handlesEdgesToUnknownVerticesAsConfigured() throws Exception {
    // ERROR aborts the whole load, and the message must name the missing destination key.
    LoaderException error = assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(withEdgeToUnknownVertex(Format.CSV, OnMissingVertex.ERROR)));
    assertTrue(error.getMessage().contains("destination vertex key 9"), error.getMessage());

    // IGNORE_EDGE drops edge 15 without failing: the vertex count stays 4 and both the forward and
    // reverse edge lists equal the small graph's own.
    GmGraphWithProperties ignored = GraphIo.loadGraph(withEdgeToUnknownVertex(Format.CSV, OnMissingVertex.IGNORE_EDGE));
    assertEquals(4, ignored.getGraph().numVertices());
    assertEquals(GraphLoadingTest.EDGES, Graphs.edges(ignored.getGraph(), ignored.getEdgePropertiesWithNames()));
    assertEquals(GraphLoadingTest.REVERSE_EDGES,
        Graphs.reverseEdges(ignored.getGraph(), ignored.getEdgePropertiesWithNames()));

    // deferred merging for separated input; the combined stream always defers
    for (Format format : List.of(Format.CSV, Format.ADJ_LIST)) {
      // CREATE_VERTEX keeps edge 15 and adds vertex 9, taking the vertex count from 4 to 5, for
      // both formats.
      GmGraphWithProperties created = GraphIo.loadGraph(withEdgeToUnknownVertex(format, OnMissingVertex.CREATE_VERTEX));
      List<String> edges = new ArrayList<>(GraphLoadingTest.EDGES);
      // Index 3 places 2->9 in CSR order within GraphLoadingTest.EDGES, so a change to that list
      // moves this position.
      edges.add(3, "2->9 6.5 u");
      assertEquals(edges, Graphs.edges(created.getGraph(), created.getEdgePropertiesWithNames()), format.name());
      assertEquals(5, created.getGraph().numVertices());
      // The created vertex has no row, so its two properties read as 0 and an empty string; the
      // joiner's separator before the empty value leaves the trailing space in "9 0 ".
      assertEquals("9 0 ", Graphs.vertex(created.getGraph(), created.getVertexPropertiesWithNames(), 9L));
      // Vertex 4 keeps its own values, so creating vertex 9 must not shift the rows already read.
      assertEquals("4 64 dan", Graphs.vertex(created.getGraph(), created.getVertexPropertiesWithNames(), 4L));
    }
  }

  /** Vertices 1 and 3, one in each partition, have no age. */
  private static RowsGraphConfig withMissingAges(OnMismatch onMissedPropKey) {
    // Vertices 1 and 3 pass null for age while age has the parsed default 7; name has no default.
    RowsGraphConfig config = new RowsGraphConfig();
    config.setFormat(Format.CSV).setVertexIdType(IdType.LONG)
        .setVertexProps(List.of(new GraphPropertyConfig("age", PropertyType.INTEGER).setParsedDefaultValue(7),
            new GraphPropertyConfig("name", PropertyType.STRING)));
    config.getErrorHandling().setOnMissedPropKey(onMissedPropKey);
    return config.vertex(1L, null, null, "ann").vertex(2L, null, 42, "bob").vertex(3L, null, null, "cid")
        .vertex(4L, null, 64, "dan").edge(10L, 1L, 3L, null);
  }

  @Test
  void reportsMissingPropertyValuesAsConfigured() throws Exception {
    // ERROR rejects the load at the first missing age.
    LoaderException error = assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(withMissingAges(OnMismatch.ERROR)));
    assertTrue(error.getMessage().contains("no value for property age"), error.getMessage());

    // Both logging modes load the graph and fill in the default; they differ only in how many
    // warnings they write.
    for (OnMismatch onMissedPropKey : List.of(OnMismatch.LOG_WARN, OnMismatch.LOG_WARN_ONCE)) {
      PrintStream stderr = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      GmGraphWithProperties loaded;
      // Warnings go to System.err, so it is swapped for an in-memory buffer for the load and
      // restored in finally even when loading throws.
      System.setErr(new PrintStream(log, true));
      try {
        loaded = GraphIo.loadGraph(withMissingAges(onMissedPropKey));
      } finally {
        System.setErr(stderr);
      }
      // A split limit of -1 keeps trailing empty parts, so the part count minus one equals the
      // number of occurrences even when the message ends the log.
      int warnings = log.toString().split("no value for property age", -1).length - 1;
      // LOG_WARN reports each of the two missing ages, while LOG_WARN_ONCE reports only one.
      assertEquals(onMissedPropKey == OnMismatch.LOG_WARN ? 2 : 1, warnings, onMissedPropKey.name());
      // The missing ages take the default 7, and vertex 2 keeps its given 42.
      assertEquals("1 7 ann", Graphs.vertex(loaded.getGraph(), loaded.getVertexPropertiesWithNames(), 1L));
      assertEquals("3 7 cid", Graphs.vertex(loaded.getGraph(), loaded.getVertexPropertiesWithNames(), 3L));
      assertEquals("2 42 bob", Graphs.vertex(loaded.getGraph(), loaded.getVertexPropertiesWithNames(), 2L));
    }
  }

  @Test
  void readsAMissingStringWithoutDefaultAsEmpty() throws Exception {
    // With no default value configured, a missing string must read back as the empty string,
    // whatever its position relative to present values.
    RowsGraphConfig config = new RowsGraphConfig();
    config.setFormat(Format.CSV).setVertexIdType(IdType.LONG)
        .setVertexProps(List.of(new GraphPropertyConfig("name", PropertyType.STRING)));
    config.getErrorHandling().setOnMissedPropKey(OnMismatch.LOG_WARN);
    // the first partition misses a value before a present one, the second after one
    config.vertex(2L, null, null).vertex(3L, null, "y").vertex(1L, null, "x").vertex(4L, null, null)
        .edge(10L, 1L, 2L, null);
    GmGraphWithProperties loaded = GraphIo.loadGraph(config);
    // Keys 1 and 3 hold x and y, while 2 and 4 hold "", which gives texts such as "2 " with a
    // trailing space.
    for (long key = 1; key <= 4; key++) {
      assertEquals(key + " " + (key == 1 ? "x" : key == 3 ? "y" : ""),
          Graphs.vertex(loaded.getGraph(), loaded.getVertexPropertiesWithNames(), key));
    }
  }
}
