/*
 * Combines per-split edge data gathered by a ParallelElementReader into final edge structures:
 * property values, an optional long edge-key array and an optional string label property. The edge
 * count is fixed at construction as the summed sizes of the source-vertex splits. setOffsetArray
 * must supply the array that the getInitialElementId, getElementId and getPropertyMergerIncrement
 * overrides read when positioning each edge's values. Separately, fillVertexKeyMappingBuilder
 * feeds source and destination keys into a vertex key builder, records the assigned ids, and
 * closes the key splits afterwards.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.stream.LongStream;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Merges edge properties, edge keys and edge labels.
 */
public final class NewEdgeMerger extends ElementMerger {

  private final GraphLoadingContext graphLoadingContext;
  /**
   * Per-split edge property read helpers, taken by reference from the reader; they also feed the
   * key and label merges.
   */
  private final PropReadHelper[][] ePropHelpersSplits;

  /**
   * Computed once in the constructor, so splits changed afterwards are not reflected.
   */
  private final long numEdges;

  /**
   * Cached so each id lookup avoids an instanceof test; it is only ever set together with
   * offsetArray.
   */
  private boolean isUnsafeArray;
  private LongArray edgeKeyArray;
  private GmStringProperty edgeLabel;
  private LongArray offsetArray;

  public NewEdgeMerger(ParallelElementReader parallelElementReader, GraphLoadingContext graphLoadingContext) {
    super(parallelElementReader, graphLoadingContext.getDataStructureFactory(),
       graphLoadingContext.getGraphConfig());
    this.graphLoadingContext = graphLoadingContext;
    this.ePropHelpersSplits = parallelElementReader.ePropHelpersSplits;
    this.numEdges = countTotalEdges();
  }

  /**
   * @return edge label property
   */
  public GmStringProperty getEdgeLabel() {
    if (edgeLabel == null) {
      throw new IllegalStateException("edge label not created");
    }
    return edgeLabel;
  }

  /**
   * @return edge key array
   */
  public LongArray getEdgeKeyMappingArray() {
    // Fails both when edge keys are disabled in the config and when merge has not yet produced the
    // array.
    if (!graphConfig.isLoadEdgeKeys() || edgeKeyArray == null) {
      throw new IllegalStateException("edge key array not created");
    }
    return edgeKeyArray;
  }

  /**
   *
   * @return number of edges
   */
  public long getNumEdges() {
    return numEdges;
  }

  /**
   * Must be called before merge, since the id accessors below dereference this array; their
   * asserts catch a missing array only when assertions are enabled.
   */
  public void setOffsetArray(LongArray offsetArray) {
    this.offsetArray = offsetArray;
    this.isUnsafeArray = offsetArray instanceof UnsafeLongArray;
  }

  @Override
  public void merge(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProperties)
      throws InterruptedException, LoaderException {
    LoaderUtils.logMemoryConsumption(EntityType.EDGE, "MERGE [START]");
    final long startTime = System.nanoTime();
    // Properties go first, then keys, then labels, with cancellation checked before each optional
    // step.
    mergeEdgeProperties(origin, edgeProperties);
    if (graphLoadingContext.isEdgeKeyMappingEnabled()) {
      AbstractLoader.checkCancelled(origin);
      mergeEdgeKeyMapping();
    }
    if (graphLoadingContext.isEdgeLabelLoadingEnabled()) {
      AbstractLoader.checkCancelled(origin);
      mergeEdgeLabel();
    }
    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.EDGE, "MERGE [DONE]");
  }

  /**
   * Fills the vertex key-to-id mapping builder and the lists of vertices ids referenced as sources and destinations.
   *
   * @param origin cancellation indicator
   * @param vertexKeyMappingBuilder the builder of vertex key-to-id map
   * @param sources the list of vertices ids referenced as sources
   * @param destinations the list of vertices ids referenced as destinations
   */
  public void fillVertexKeyMappingBuilder(TaskContext origin, VertexKeyMappingBuilder vertexKeyMappingBuilder,
      BigIntSegmentList sources, BigIntSegmentList destinations)
      throws InterruptedException {
    fillVertexKeyMappingBuilder(origin, vertexKeyMappingBuilder, parallelElementReader.getSourceVertexSplits(), sources);
    fillVertexKeyMappingBuilder(origin, vertexKeyMappingBuilder, parallelElementReader.getDestinationVertexSplits(),
        destinations);
  }

  private void fillVertexKeyMappingBuilder(TaskContext origin, VertexKeyMappingBuilder vertexKeyMappingBuilder,
          BigList[] keysSplits, BigIntSegmentList ids) throws InterruptedException {
    for (final BigList keys : keysSplits) {
      AbstractLoader.checkCancelled(origin);
      // Each key index is added to the builder, which returns its int vertex id; ids are appended
      // in stream order, so the list holds one id per edge endpoint in split order.
      LongStream.range(0, keys.size())
                    .mapToInt(i -> KeyHolderUtils.addKeyToBuilder(graphConfig.getVertexIdType(),
                        vertexKeyMappingBuilder, keys, i))
                    .forEach((id) -> ids.add(id));
    }
    // Key splits are closed after every split is consumed.
    AutoCloseableHelper.closeAll(keysSplits);
  }

  @Override
  protected long getInitialElementId() {
    assert offsetArray != null;
    // With an unsafe array the starting id is the raw address of element 0, and
    // getPropertyMergerIncrement supplies its step; otherwise ids start at index 0 with step 1.
    return this.isUnsafeArray ? ((UnsafeLongArray) this.offsetArray).getAddressOf(0L) : 0L;
  }

  @Override
  protected long getElementId(long index) {
    assert offsetArray != null;
    if (this.isUnsafeArray) {
      return ((UnsafeLongArray) this.offsetArray).getValueAt(index);
    } else {
      return this.offsetArray.get(index);
    }
  }

  @Override
  protected long getPropertyMergerIncrement() {
    assert offsetArray != null;
    return this.isUnsafeArray ? ((UnsafeLongArray) this.offsetArray).getIncrement() : 1;
  }

  private void mergeEdgeProperties(TaskContext origin, PropertyMap edgeProperties)
      throws InterruptedException, LoaderException {
    long propertyValuesCount = mergeProperties(origin, edgeProperties, graphConfig.getEdgeProps(), numEdges,
        ePropHelpersSplits);

    // The count is checked only when edge properties are configured; then every edge must have
    // received exactly one row of values.
    if (graphConfig.numEdgeProperties() > 0) {
      Validations.assertEquals(numEdges, propertyValuesCount, "Edge property values");
    }
  }

  private void mergeEdgeKeyMapping() throws LoaderException {
    assert graphLoadingContext.isEdgeKeyMappingEnabled();
    LOG.debug("Merging edge key mapping");
    GmProperty<?> edgeKeyProp =
        mergeSingleScalarProperty(PropertyType.LONG, numEdges, ePropHelpersSplits,
            parallelElementReader.getEdgeKeyPropertyIndex());
    // The cast holds because the property was merged as PropertyType.LONG.
    edgeKeyArray = ((LongProperty) edgeKeyProp).getLongArray();
  }

  private void mergeEdgeLabel() throws LoaderException {
    assert graphLoadingContext.isEdgeLabelLoadingEnabled();
    LOG.debug("Merging edge label");
    edgeLabel = (GmStringProperty) mergeSingleScalarProperty(PropertyType.STRING, numEdges, ePropHelpersSplits,
        parallelElementReader.getEdgeLabelPropertyIndex());
  }

  private long countTotalEdges() {
    long totalEdges = 0;
    // Null splits are skipped; splits of sizes 3, null and 5 give 8 edges.
    for (BigList sourceVertexSplit : parallelElementReader.getSourceVertexSplits()) {
      if (sourceVertexSplit != null) {
        totalEdges += sourceVertexSplit.size();
      }
    }
    return totalEdges;
  }
}
