/*
 * Turns the elements read by a ParallelElementReader into CSR graph arrays (begin, vertexIndex),
 * vertex and edge properties, labels and key mappings. mergeData runs the steps in a fixed order.
 * First the vertex merger fills the vertex key mapping. Next the edge merger resolves edge
 * endpoints through that mapping into the shared sources and destinations lists, and vertex
 * properties are merged. Then a CsrBuilder turns those lists into CSR arrays, and edge properties
 * are merged using its offset array. mergeVertexData and mergeEdgeData split the same steps, and
 * mergeEdgeData reads vertexMerger, so it must follow one of the other two.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Merges data from edge and vertex providers.
 */
public final class GraphDataMerger implements MemoryResource {

  private final ParallelElementReader parallelElementReader;
  private final GraphLoadingContext graphLoadingContext;
  private final DataStructureFactory dataStructureFactory;
  private final GraphConfig graphConfig;

  /**
   * Edge endpoint lists shared by both mergers and the CsrBuilder; the edge merger fills them
   * through fillVertexKeyMappingBuilder, and CsrBuilder reads them to build the offsets.
   */
  private final BigIntSegmentList sources;
  private final BigIntSegmentList destinations;

  private final boolean shouldSkipVertices;
  private final boolean shouldSkipEdges;

  /**
   * Both mergers stay null until a merge method assigns them, which is why every getter checks
   * them first.
   */
  private NewVertexMerger vertexMerger; // assigned in mergeData
  private NewEdgeMerger edgeMerger; // assigned in mergeData
  private LongArray begin;
  private IntArray vertexIndex;

  /**
   * Construct new graph data merger.
   */
  public GraphDataMerger(ParallelElementReader parallelElementReader, GraphLoadingContext graphLoadingContext) {
    this.parallelElementReader = parallelElementReader;
    this.dataStructureFactory = graphLoadingContext.getDataStructureFactory();
    this.graphConfig = graphLoadingContext.getGraphConfig();
    this.graphLoadingContext = graphLoadingContext;

    this.sources = new BigIntSegmentList(dataStructureFactory);
    this.destinations = new BigIntSegmentList(dataStructureFactory);

    this.shouldSkipVertices = parallelElementReader.shouldSkipVertices;
    this.shouldSkipEdges = parallelElementReader.shouldSkipEdges;
  }

  @Override
  public void close() {
    // also closes the reader in case mergeData was never called
    AutoCloseableHelper.closeAll(parallelElementReader, vertexMerger);
  }

  /**
   * Throws IllegalStateException instead of a NullPointerException, so a getter called before
   * merging fails with a message naming the call order.
   */
  private static void requireNonNull(Object obj) {
    if (obj == null) {
      throw new IllegalStateException("call mergeData first");
    }
  }

  public LongArray getBegin() {
    requireNonNull(begin);
    return begin;
  }

  public IntArray getVertexIndex() {
    requireNonNull(vertexIndex);
    return vertexIndex;
  }

  public VertexKeyMappingBuilder getVertexKeyMappingBuilder() {
    requireNonNull(vertexMerger);
    return vertexMerger.getVertexKeyMappingBuilder();
  }

  public LongArray getEdgeKeyMappingArray() {
    requireNonNull(edgeMerger);
    return edgeMerger.getEdgeKeyMappingArray();
  }

  public GmSetProperty getVertexLabels() {
    requireNonNull(vertexMerger);
    return vertexMerger.getVertexLabels();
  }

  public GmStringProperty getEdgeLabel() {
    requireNonNull(edgeMerger);
    return edgeMerger.getEdgeLabel();
  }

  /**
   * Merges vertex and edge properties and stores them in the given property maps.
   * <p>
   * Should only be called once per instance.
   *
   * @param origin the task origin in case the operation is cancelled
   * @throws InterruptedException if the thread is interrupted.
   * @throws LoaderException if an internal error occurs.
   */
  public void mergeData(
    TaskContext origin,
    List<GraphBuilderListener> listeners,
    PropertyMap vertexProps,
    PropertyMap edgeProps)
    throws InterruptedException, LoaderException {
    this.vertexMerger = new NewVertexMerger(
      parallelElementReader,
      graphLoadingContext,
      sources,
      destinations
    );
    this.edgeMerger = new NewEdgeMerger(parallelElementReader, graphLoadingContext);

    if (!shouldSkipVertices) {
      vertexMerger.fillVertexKeyMappingBuilder(origin);
    }
    if (!shouldSkipEdges) {
      // Needs the vertex key mapping filled just above, since edge endpoints are looked up in it
      // to produce the entries of sources and destinations.
      edgeMerger.fillVertexKeyMappingBuilder(origin, getVertexKeyMappingBuilder(), sources, destinations);
    }

    if (!shouldSkipVertices) {
      vertexMerger.merge(origin, listeners, vertexProps);
    }

    // Both counts are read only after the fill steps have run, and they size the CsrBuilder.
    long numEdges = edgeMerger.getNumEdges();
    int numVertices = vertexMerger.getNumVertices();

    // The edge merge stays inside the try because it needs the builder's offset array, and begin
    // and vertexIndex are taken from the builder before it is closed.
    try (CsrBuilder csrBuilder = new CsrBuilder(dataStructureFactory, sources, destinations, numVertices, numEdges)) {
      csrBuilder.build(origin, listeners);

      if (!shouldSkipEdges) {
        // The offset array must be set before merge, which writes edge properties at the positions
        // it gives.
        edgeMerger.setOffsetArray(csrBuilder.getOffsetArray());
        edgeMerger.merge(origin, listeners, edgeProps);
      }
      vertexIndex = csrBuilder.getVertexIndex();
      begin = csrBuilder.getBegin();
    }
  }

  public void mergeVertexData(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps)
    throws InterruptedException, LoaderException {
    this.vertexMerger = new NewVertexMerger(
      parallelElementReader,
      graphLoadingContext,
      sources,
      destinations
    );
    // Unlike mergeData, this path does not check shouldSkipVertices, so the key mapping is always
    // filled here.
    vertexMerger.fillVertexKeyMappingBuilder(origin);
    vertexMerger.merge(origin, listeners, vertexProps);
  }

  public void mergeEdgeData(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps)
    throws InterruptedException, LoaderException {
    this.edgeMerger = new NewEdgeMerger(parallelElementReader, graphLoadingContext);
    if (!shouldSkipEdges) {
      // getVertexKeyMappingBuilder throws IllegalStateException unless vertexMerger was assigned
      // by mergeVertexData or mergeData beforehand.
      edgeMerger.fillVertexKeyMappingBuilder(origin, getVertexKeyMappingBuilder(), sources, destinations);
    }

    long numEdges = edgeMerger.getNumEdges();
    // vertexMerger is dereferenced directly here, so it must already be assigned even when
    // shouldSkipEdges skips the check above.
    int numVertices = vertexMerger.getNumVertices();
    try (CsrBuilder csrBuilder = new CsrBuilder(dataStructureFactory, sources, destinations, numVertices, numEdges)) {
      csrBuilder.build(origin, listeners);

      if (!shouldSkipEdges) {
        edgeMerger.setOffsetArray(csrBuilder.getOffsetArray());
        edgeMerger.merge(origin, listeners, edgeProps);
      }
      vertexIndex = csrBuilder.getVertexIndex();
      begin = csrBuilder.getBegin();
    }
  }

}
