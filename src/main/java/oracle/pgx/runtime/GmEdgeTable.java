package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collection;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;

/**
 * Edge table of a relational graph: a CSR indexed by the source table's vertex ids whose
 * destinations are vertex ids of the destination table. The CSR work is that of a GmGraph.
 */
public class GmEdgeTable {

  /**
   * Package-private so GmEdgeTableWithProperties and the runtime package can reach the vertex
   * tables and the CSR.
   */
  final GmVertexTable source;
  final GmVertexTable destination;
  final GmGraph csr;

  public GmEdgeTable(DataStructureFactory dataStructureFactory, GmVertexTable source, GmVertexTable destination) {
    this.source = source;
    this.destination = destination;
    // This table owns the CSR and closes it in close().
    this.csr = new GmGraph(dataStructureFactory);
  }

  public void overrideGraphData(LongArray begin, IntArray vertexIndex) {
    csr.overrideGraphData(begin, vertexIndex);
  }

  /** Maps edge keys to edge indices; edgeKeys[e] is the key of edge e in CSR order. */
  public void createEdgeKeyMapping(LongArray edgeKeys) {
    csr.createEdgeKeyMapping(edgeKeys);
  }

  public void dropEdgeKeyMapping() {
    csr.dropEdgeKeyMapping();
  }

  public void doSemiSort(ObjectHolder<GmStringProperty> edgeLabel, Collection<GmProperty<?>> edgeProperties) {
    // Hands on a fresh list of the same properties. The caller's collection, which may be a live
    // map view, is never the one passed on.
    csr.doSemiSort(edgeLabel, new ArrayList<>(edgeProperties));
  }

  /** Incoming edges per vertex of the destination table. */
  public void makeReverseEdges() {
    // Sized by the destination table, as incoming edges belong to destination vertices; the source
    // table may have a different size.
    csr.makeReverseEdges(destination.numVertices());
  }

  /**
   * Package-private; GmEdgeTableWithProperties.close calls it last.
   */
  void close() {
    csr.close();
  }
}
