package oracle.pgx.loaders.testplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Reads a loaded graph back as text, so tests can compare whole graphs.
 */
public final class Graphs {

  private Graphs() {
  }

  /** Each edge in CSR order as "source->destination" followed by its edge property values. */
  public static List<String> edges(GmGraph graph, PropertyMap edgeProps) {
    List<String> edges = new ArrayList<>();
    for (int v = 0; v < graph.numVertices(); v++) {
      // The edges of v are the half-open range from getBegin(v) to getBegin(v + 1), so a vertex
      // without edges adds nothing.
      for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
        edges.add(describe(graph.getVertexKey(v) + "->" + graph.getVertexKey(graph.getDestination(e)), edgeProps, e));
      }
    }
    return edges;
  }

  /** Each reverse edge as "destination<-source" followed by the properties of its forward edge. */
  public static List<String> reverseEdges(GmGraph graph, PropertyMap edgeProps) {
    List<String> edges = new ArrayList<>();
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long r = graph.getReverseBegin(v); r < graph.getReverseBegin(v + 1); r++) {
        String text = graph.getVertexKey(v) + "<-" + graph.getVertexKey(graph.getReverseSource(r));
        // Edge properties are indexed by forward edge, so a reverse edge prints the values of the
        // forward edge it mirrors.
        edges.add(describe(text, edgeProps, graph.getForwardEdge(r)));
      }
    }
    return edges;
  }

  /** The vertex's property values, by key. */
  public static String vertex(GmGraph graph, PropertyMap vertexProps, Object key) {
    return describe(String.valueOf(key), vertexProps, graph.vertexKeyToId(key));
  }

  /**
   * Joins the text and every property value at index with single spaces, in the map's iteration
   * order; a null value prints as "null".
   */
  private static String describe(String text, PropertyMap props, long index) {
    StringJoiner joiner = new StringJoiner(" ");
    joiner.add(text);
    for (GmProperty<?> property : props.values()) {
      joiner.add(String.valueOf(property.GET(index)));
    }
    return joiner.toString();
  }
}
