/*
 * Tests loading filters. PluginFilters stands for the GraphFilters a plug-in hands in: it parses
 * an optional stream expression and, if asked, sets a post filter. applyPostFilter carries the
 * post filter out through Simplifier, removing self-loops and passing on only the edge properties
 * and edge label. filtered puts the same expression into both the loading config and the plug-in
 * filters. The tests cover vertex and edge filters on separated (CSV) and combined (ADJ_LIST)
 * input, an expression that is not boolean, the post filter, and the edge keys that survive
 * filtering.
 */
package oracle.pgx.loaders;

import static oracle.pgx.loaders.GraphLoadingTest.EDGES;
import static oracle.pgx.loaders.GraphLoadingTest.REVERSE_EDGES;
import static oracle.pgx.loaders.GraphLoadingTest.smallGraph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PickingStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.FilterExpressionConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.loaders.api.GraphFilters;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.testplugin.Graphs;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Simplifier;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Loading filters, through GraphIo and the test plug-in.
 */
class LoadingFilterTest {

  /**
   * The filters a plug-in hands in: the given stream expression and, if asked, a post filter that
   * drops self-loops and leaves the vertex properties out of the smaller graph.
   */
  static class PluginFilters extends GraphFilters {

    /**
     * A null expression leaves the stream filter unset. The post filter expression is only parsed
     * and set here, while applyPostFilter does the actual work.
     */
    PluginFilters(FilterType type, String streamExpression, boolean postFilter) {
      super(type);
      if (streamExpression != null) {
        setStreamFilter(FilterExpression.parse(streamExpression));
      }
      if (postFilter) {
        setPostFilter(FilterExpression.parse("src.id != dst.id"));
      }
    }

    @Override
    public MutationResult applyPostFilter(GmGraph graph, GraphConfig graphConfig, PropertyMap vertexProps,
        PropertyMap edgeProps, ObjectHolder<GmStringProperty> edgeLabel,
        ObjectHolder<GmSetProperty<String>> vertexLabels) {
      // The mutation strategy removes self-loops and uses PickAnyStrategy as its picking strategy.
      MutationStrategy dropSelfLoops = new MutationStrategy(null, null, false, null, false,
          new PickingStrategy.PickAnyStrategy(false));
      // Vertex properties and vertex labels are passed as null, which is why
      // postFilterReplacesGraphAndProperties finds neither after loading.
      return Simplifier.simplify(graph.getArrayFactory(), graph, dropSelfLoops, null, edgeProps, edgeLabel.get(), null);
    }
  }

  /**
   * Sets the filter twice, in the loading config and in the plug-in filters, and never asks for a
   * post filter.
   */
  static RowsGraphConfig filtered(RowsGraphConfig config, FilterType type, String expression) {
    config.getLoading().setFilter(new FilterExpressionConfig(type, expression));
    return config.filters(new PluginFilters(type, expression, false));
  }

  @Test
  void vertexFilterOnSeparatedInputKeepsMatchingVerticesAndTheirEdges() throws Exception {
    // string keys: the filter sees keys of any type
    RowsGraphConfig config = smallGraph(Format.CSV, IdType.STRING, "1", "2", "3", "4");
    GmGraphWithProperties loaded =
        GraphIo.loadGraph(filtered(config, FilterType.VERTEX, "vertex.age > 40 && vertex.id != '4'"));
    GmGraph graph = loaded.getGraph();
    assertEquals(2, graph.numVertices());
    assertEquals(-1, graph.vertexKeyToId("1"));
    assertEquals("3 53 cid", Graphs.vertex(graph, loaded.getVertexPropertiesWithNames(), "3"));
    assertEquals(List.of("2->3 5.5 v"), Graphs.edges(graph, loaded.getEdgePropertiesWithNames()));
  }

  private static RowsGraphConfig withParallelEdge(Format format) {
    // Edge 15 repeats edge 10 exactly: 1->3, weight 1.5, kind x.
    return smallGraph(format, IdType.LONG, 1L, 2L, 3L, 4L).edge(15L, 1L, 3L, null, 1.5, "x");
  }

  @Test
  void edgeFilterKeepsMatchingEdgesOnceOnSeparatedAndCombinedInput() throws Exception {
    // weight < 5 drops edge 14 (5.5), and src.age < 60 drops edge 13, whose source 4 has age 64.
    // Of the parallel edges 10 and 15, only one 1->3 line is expected.
    List<String> expected = List.of("1->2 2.5 y", "1->3 1.5 x", "3->1 3.5 z");
    // separated: the vertices are merged first, so the filter sees the source's properties
    GmGraphWithProperties loaded = GraphIo.loadGraph(
        filtered(withParallelEdge(Format.CSV), FilterType.EDGE, "edge.weight < 5 && src.age < 60"));
    assertEquals(expected, Graphs.edges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));
    assertEquals(List.of("1<-3 3.5 z", "2<-1 2.5 y", "3<-1 1.5 x"),
        Graphs.reverseEdges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));

    loaded = GraphIo.loadGraph(
        filtered(withParallelEdge(Format.ADJ_LIST), FilterType.EDGE, "edge.weight < 5 && src.id != 4"));
    assertEquals(expected, Graphs.edges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));
  }

  @Test
  void vertexFilterOnCombinedStream() throws Exception {
    // Vertex 5 has age 75, so age < 70 drops it. No edge touches vertex 5, so all five edges
    // remain.
    RowsGraphConfig config = smallGraph(Format.ADJ_LIST, IdType.LONG, 1L, 2L, 3L, 4L).vertex(5L, null, 75, "eve");
    GmGraphWithProperties loaded = GraphIo.loadGraph(filtered(config, FilterType.VERTEX, "vertex.age < 70"));
    assertEquals(4, loaded.getGraph().numVertices());
    assertEquals(-1, loaded.getGraph().vertexKeyToId(5L));
    assertEquals(EDGES, Graphs.edges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));

    // an expression that gives no boolean ends the load
    RowsGraphConfig notBoolean = smallGraph(Format.ADJ_LIST, IdType.LONG, 1L, 2L, 3L, 4L);
    // "vertex.age" gives an integer, not a boolean, so the load must fail.
    assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(filtered(notBoolean, FilterType.VERTEX, "vertex.age")));
  }

  @Test
  void postFilterReplacesGraphAndProperties() throws Exception {
    // Edge 15 is a self-loop on vertex 2. The post filter removes it, leaving exactly the five
    // edges in EDGES.
    RowsGraphConfig config = smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L).edge(15L, 2L, 2L, null, 0.5, "s");
    config.getLoading().setLoadEdgeLabel(true).setLoadVertexLabels(true);
    GmGraphWithProperties loaded =
        GraphIo.loadGraph(config.filters(new PluginFilters(FilterType.EDGE, null, true)));
    assertEquals(EDGES, Graphs.edges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));
    assertEquals(REVERSE_EDGES, Graphs.reverseEdges(loaded.getGraph(), loaded.getEdgePropertiesWithNames()));
    // The edge label keeps one entry for each of the five edges left.
    assertEquals(5, loaded.getEdgeLabel().size());
    // the filter's result has neither vertex properties nor vertex labels
    assertTrue(loaded.getVertexPropertiesWithNames().isEmpty());
    assertNull(loaded.getVertexLabels());
  }

  @Test
  void edgeFilterKeepsTheKeysOfTheKeptEdges() throws Exception {
    RowsGraphConfig config = withParallelEdge(Format.CSV);
    // Edge keys must be loaded, or edgeKeyToId has nothing to map.
    config.setLoadEdgeKeys(true);
    GmGraphWithProperties loaded = GraphIo.loadGraph(filtered(config, FilterType.EDGE, "edge.weight < 5"));
    GmGraph graph = loaded.getGraph();
    List<String> edges = Graphs.edges(graph, loaded.getEdgePropertiesWithNames());
    // Edge 13 has weight 4.5, below 5, and this filter has no condition on the source, so edge 13
    // stays.
    assertEquals("4->3 4.5 w", edges.get((int) graph.edgeKeyToId(13L)));
    // 14 is filtered out; of 10 and its parallel 15, whichever the parallel merge placed first stays
    assertEquals(-1, graph.edgeKeyToId(14L));
    // The key that was dropped maps to -1, which is below any real id, so the larger value is the
    // id of the edge that was kept.
    long kept = Math.max(graph.edgeKeyToId(10L), graph.edgeKeyToId(15L));
    assertEquals(-1, Math.min(graph.edgeKeyToId(10L), graph.edgeKeyToId(15L)));
    assertEquals("1->3 1.5 x", edges.get((int) kept));
  }
}
