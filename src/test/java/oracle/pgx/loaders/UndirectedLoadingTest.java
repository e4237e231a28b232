/*
 * Loads graphs with a Loader found by GraphIo.findLoader and switched to undirected before
 * loading. Both tests check that the result is undirected, lists each edge from both endpoints,
 * and keeps no edge properties or label. One test uses a single-table row graph with a self-loop
 * and a post filter, the other a relational graph built from a vertex table and an edge table.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.testplugin.Graphs;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.loaders.testplugin.RowsTableConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Undirected loading through the loader a plug-in returns.
 */
class UndirectedLoadingTest {

  @Test
  void undirectedGraphHoldsEachEdgeBothWaysWithoutEdgeData() throws Exception {
    // a self-loop for the post filter, which must see the undirected graph with reverse edges
    RowsGraphConfig config = GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L)
        .edge(15L, 2L, 2L, null, 0.5, "s").filters(new LoadingFilterTest.PluginFilters(FilterType.EDGE, null, true));
    // Edge labels are requested so that the null label below shows undirected loading drops them
    // anyway.
    config.getLoading().setLoadEdgeLabel(true);
    Loader loader = GraphIo.findLoader(config);
    // Set before loadGraphAndProperties so that the graph is built undirected.
    loader.makeUndirected(true);
    GmGraphWithProperties loaded = loader.loadGraphAndProperties();

    GmGraph graph = loaded.getGraph();
    assertFalse(graph.isDirected());
    // An empty PropertyMap prints bare endpoints, since no edge properties remain to show.
    PropertyMap none = new PropertyMap();
    // The self-loop 2->2 is absent from the result, and every other edge appears from both
    // endpoints; the doubled 1-3 entries come from two edges between 1 and 3.
    assertEquals(List.of("1->2", "1->3", "1->3", "2->1", "2->3", "3->1", "3->1", "3->2", "3->4", "4->3"),
        Graphs.edges(graph, none));
    // The reverse lists mirror the forward ones, as expected for an undirected graph.
    assertEquals(List.of("1<-2", "1<-3", "1<-3", "2<-1", "2<-3", "3<-1", "3<-1", "3<-2", "3<-4", "4<-3"),
        Graphs.reverseEdges(graph, none));
    assertTrue(loaded.getEdgePropertiesWithNames().isEmpty());
    assertNull(loaded.getEdgeLabel());
  }

  @Test
  void relationalGraphIsUndirectedWithoutEdgeData() throws Exception {
    RowsTableConfig persons = new RowsTableConfig();
    persons.setName("persons").setFormat(Format.CSV).setIdType(IdType.LONG).setProps(List.of());
    persons.row(1L, null).row(2L, null).row(3L, null);
    RowsTableConfig knows = new RowsTableConfig();
    knows.setName("knows").setFormat(Format.CSV).setIdType(IdType.LONG)
        .setProps(List.of(new GraphPropertyConfig("since", PropertyType.INTEGER)))
        .setSourceVertexTable("persons").setDestinationVertexTable("persons")
        .setSourceVertexIdType(IdType.LONG).setDestinationVertexIdType(IdType.LONG).setLabelLoadingEnabled(true);
    // Edge rows give id, source, destination, a null, then since; edge 11 runs from 3 to 2.
    knows.row(10L, 1L, 2L, null, 2001).row(11L, 3L, 2L, null, 2002);
    RelationalGraphConfig config = new RelationalGraphConfig();
    config.setVertexTables(List.of(persons)).setEdgeTables(List.of(knows));
    Loader loader = GraphIo.findLoader(config);
    loader.makeUndirected(true);
    GmGraphWithProperties loaded = loader.loadGraphAndProperties();

    // persons take ids 0..2 in read order
    GmGraph graph = loaded.getGraph();
    assertFalse(graph.isDirected());
    List<String> edges = new ArrayList<>();
    for (int v = 0; v < graph.numVertices(); v++) {
      // Reads the CSR directly by internal id, without mapping back to keys.
      for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
        edges.add(v + "-" + graph.getDestination(e));
      }
    }
    // Edges 1->2 and 3->2 become ids 0-1 and 2-1, and each is also stored from its other end.
    assertEquals(List.of("0-1", "1-0", "1-2", "2-1"), edges);
    assertTrue(loaded.getEdgePropertiesWithNames().isEmpty());
    assertNull(loaded.getEdgeLabel());
  }
}
