package oracle.pgx.runtime;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A loaded graph with its labels and named vertex and edge properties.
 */
public class GmGraphWithProperties {

  private final GmGraph graph;
  private final GmSetProperty<String> vertexLabels;
  private final GmStringProperty edgeLabel;
  private final PropertyMap vertexProperties;
  private final PropertyMap edgeProperties;

  /** Homogeneous graph; labels are null when not loaded. */
  public GmGraphWithProperties(GmGraph graph, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel,
      PropertyMap vertexProperties, PropertyMap edgeProperties) {
    this.graph = graph;
    this.vertexLabels = vertexLabels;
    this.edgeLabel = edgeLabel;
    this.vertexProperties = vertexProperties;
    this.edgeProperties = edgeProperties;
  }

  /**
   * Graph assembled from tables (GmGraph's table constructor, same table order). Vertex labels and,
   * for a directed graph, the edge label are gathered into graph-level columns indexed like the
   * graph. The property maps are the union by name of the tables' maps: their columns stay
   * per table, indexed by the table's own ids (the first table wins a name shared by several).
   */
  public GmGraphWithProperties(DataStructureFactory dataStructureFactory, GmGraph graph,
      Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables) {
    this.graph = graph;
    this.vertexProperties = new PropertyMap();
    // putIfAbsent keeps the column of the first table, in map iteration order, for a name that
    // several tables share.
    vertexTables.values().forEach(t -> t.getVertexPropertiesWithNames().forEach(vertexProperties::putIfAbsent));
    this.edgeProperties = new PropertyMap();
    edgeTables.values().forEach(t -> t.getEdgePropertiesWithNames().forEach(edgeProperties::putIfAbsent));
    this.vertexLabels = gatherVertexLabels(vertexTables);
    // The graph must already be built: both gatherers size their columns from its vertex and edge
    // counts.
    this.edgeLabel = graph.isDirected() ? gatherEdgeLabel(dataStructureFactory, vertexTables, edgeTables) : null;
  }

  private GmSetProperty<String> gatherVertexLabels(Map<String, GmVertexTableWithProperties> vertexTables) {
    GmSetProperty<String> labels = JavaPropertyFactory.allocateStringSetProperty(graph.numVertices(), null, true);
    // The map's iteration order must be the list order the GmGraph was built with, or labels land
    // on the wrong vertices.
    long offset = 0;
    for (GmVertexTableWithProperties table : vertexTables.values()) {
      GmSetProperty<String> tableLabels = table.getVertexLabels();
      int numVertices = table.getVertexTable().numVertices();
      // A table without a label column adds nothing, but its vertices still advance the offset.
      for (int v = 0; tableLabels != null && v < numVertices; v++) {
        for (String label : tableLabels.GET(v)) {
          labels.add(offset + v, label);
        }
      }
      offset += numVertices;
    }
    // No labels are added after this point.
    labels.freeze();
    // shares equal label sets (one per table, typically)
    return labels.optimize();
  }

  /** Walks the edges in the order GmGraph's table constructor lays them out. */
  private GmStringProperty gatherEdgeLabel(DataStructureFactory dataStructureFactory,
      Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables) {
    GmStringProperty labels = JavaPropertyFactory.allocateStringProperty(dataStructureFactory, graph.numEdges(), null, true);
    long e = 0;
    // The same vertex-table and edge-table order as the GmGraph table constructor is needed here,
    // or labels land on the wrong edges.
    for (GmVertexTableWithProperties vertexTable : vertexTables.values()) {
      GmVertexTable table = vertexTable.getVertexTable();
      List<GmEdgeTableWithProperties> outTables = edgeTables.values().stream()
          .filter(t -> t.getEdgeTable().source == table).collect(Collectors.toList());
      for (int v = 0; v < table.numVertices(); v++) {
        for (GmEdgeTableWithProperties edgeTable : outTables) {
          GmGraph csr = edgeTable.getEdgeTable().csr;
          GmStringProperty tableLabel = edgeTable.getEdgeLabel();
          // e also advances for tables without a label, so later edges stay aligned with the
          // graph's edge ids.
          for (long localEdge = csr.getBegin(v); localEdge < csr.getBegin(v + 1); localEdge++, e++) {
            if (tableLabel != null) {
              labels.SET(e, tableLabel.GET(localEdge));
            }
          }
        }
      }
    }
    return labels;
  }

  public GmGraph getGraph() {
    return graph;
  }

  /** Vertex labels, or null. */
  public GmSetProperty<String> getVertexLabels() {
    return vertexLabels;
  }

  /** Edge label, or null. */
  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  public PropertyMap getVertexPropertiesWithNames() {
    return vertexProperties;
  }

  public PropertyMap getEdgePropertiesWithNames() {
    return edgeProperties;
  }
}
