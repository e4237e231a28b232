/*
 * Combines per-split vertex data from a ParallelElementReader into vertex properties and an
 * optional labels set property, and owns the vertex key-to-id mapping builder.
 * fillVertexKeyMappingBuilder must run first: it registers every vertex key and, when properties
 * or labels are loaded, records each key's id in vertexIds, which getElementId reads to place
 * values. merge snapshots the builder's key count, merges properties and labels, then closes
 * vertexIds; close releases the id list and the builder. Under deferred merging, string properties
 * of vertices without read values are filled with empty strings.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Merges vertex properties, vertex labels and vertices keys.
 */
public final class NewVertexMerger extends ElementMerger implements AutoCloseable {

  private final VertexKeyMappingBuilder vertexKeyMappingBuilder;
  private final PropReadHelper[][] vPropHelpersSplits;

  private final BigIntSegmentList vertexIds;
  private final BigIntSegmentList sources;
  private final BigIntSegmentList destinations;
  private final boolean hasVertexProperties;
  private final boolean hasVertexLabels;
  /**
   * True when the context requests deferred merging or when the input format does not keep
   * vertices and edges separate.
   */
  private final boolean deferVertexMergingEnabled;

  /**
   * Snapshot of the builder's key count taken when merge starts; getNumVertices instead reads the
   * current count.
   */
  private int numVertices;

  protected GmSetProperty<String> vertexLabels;

  public NewVertexMerger(ParallelElementReader parallelElementReader, GraphLoadingContext graphLoadingContext,
      BigIntSegmentList sources, BigIntSegmentList destinations) {
    super(parallelElementReader, graphLoadingContext.getDataStructureFactory(),
       graphLoadingContext.getGraphConfig());
    this.sources = sources;
    this.destinations = destinations;
    this.vPropHelpersSplits = parallelElementReader.vPropHelpersSplits;
    this.vertexKeyMappingBuilder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(dataStructureFactory,
        graphConfig.getVertexIdType());
    this.hasVertexProperties = graphConfig.numNodeProperties() > 0;
    this.hasVertexLabels = graphLoadingContext.isVertexLabelsLoadingEnabled();
    this.deferVertexMergingEnabled = graphLoadingContext.isDeferVertexMergingEnabled()
                                        || !graphConfig.getFormat().hasVerticesAndEdgesSeparatedFormat();
    // The id list only serves to place property or label values, so it stays null when neither is
    // loaded, and fillVertexKeyMappingBuilder skips recording ids.
    this.vertexIds = (!hasVertexProperties && !hasVertexLabels) ? null
                                                                : new BigIntSegmentList(graphLoadingContext
                                                                    .getDataStructureFactory());
  }

  /**
   * @return vertex key to id mapping builder
   */
  public VertexKeyMappingBuilder getVertexKeyMappingBuilder() {
    return vertexKeyMappingBuilder;
  }

  /**
   * @return vertex labels set property
   */
  public GmSetProperty<String> getVertexLabels() {
    if (vertexLabels == null) {
      throw new IllegalStateException("vertex labels not created");
    }
    return vertexLabels;
  }

  /**
   * @return number of vertices
   */
  public int getNumVertices() {
    return vertexKeyMappingBuilder.getKeyCount();
  }

  @Override
  public void close() {
    // Releases the id list and the builder, so the builder must not be used after close.
    AutoCloseableHelper.closeAll(vertexIds, vertexKeyMappingBuilder);
  }

  @Override
  public void merge(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps)
      throws InterruptedException, LoaderException {
    LoaderUtils.logMemoryConsumption(EntityType.VERTEX, "MERGE [START]");
    final long startTime = System.nanoTime();
    AbstractLoader.checkCancelled(origin);
    numVertices = vertexKeyMappingBuilder.getKeyCount();
    if (hasVertexProperties) {
      AbstractLoader.checkCancelled(origin);
      mergeVertexProperties(origin, vertexProps);
    }
    if (hasVertexLabels) {
      AbstractLoader.checkCancelled(origin);
      mergeVertexLabels(origin);
    }
    // The id list is no longer needed once values are placed, so it is released here instead of
    // waiting for close.
    AutoCloseableHelper.closeAll(vertexIds);
    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.VERTEX, "MERGE [DONE]");
  }

  @Override
  protected long getInitialElementId() {
    return 0;
  }

  @Override
  protected long getElementId(long index) {
    return vertexIds.get(index);
  }

  @Override
  protected long getPropertyMergerIncrement() {
    return 1;
  }

  /**
   * Fills the vertex key-to-id mapping builder and, if needed, the list of vertex ids.
   *
   * @param origin cancellation indicator
   */
  public void fillVertexKeyMappingBuilder(TaskContext origin) throws InterruptedException {
    for (final BigList keys : parallelElementReader.getVertexKeysSplits()) {
      AbstractLoader.checkCancelled(origin);
      for (long i = 0L; i < keys.size(); i += 1) {
        final int id = KeyHolderUtils.addKeyToBuilder(graphConfig.getVertexIdType(),
            vertexKeyMappingBuilder, keys, i);
        // Ids are appended in key order, so position i in vertexIds matches the i-th key read
        // across splits, which getElementId relies on.
        if (this.vertexIds != null) {
          this.vertexIds.add(id);
        }
      }
    }

    AutoCloseableHelper.closeAll(parallelElementReader.getVertexKeysSplits());
  }

  private void mergeVertexProperties(TaskContext origin, PropertyMap vertexProperties)
      throws InterruptedException, LoaderException {
    LOG.debug("Merging vertex properties");
    long propertyValuesCount = mergeProperties(origin, vertexProperties, graphConfig.getVertexProps(), numVertices,
            vPropHelpersSplits);

    // Deferred merging allows fewer rows than vertices: with 10 vertices and 7 rows read, string
    // properties are filled with empty strings from index 7 up to 10; otherwise the counts must
    // match.
    if (deferVertexMergingEnabled) {
      addDeferredVertexStringProperties(vertexProperties, propertyValuesCount, numVertices);
    } else if (hasVertexProperties) {
      Validations.assertEquals(numVertices, propertyValuesCount, "Vertex property values");
    }
  }

  @SuppressWarnings("unchecked")
  private void mergeVertexLabels(TaskContext origin) {
    assert hasVertexLabels;
    LOG.debug("Merging vertex labels");
    vertexLabels = (GmSetProperty<String>) mergeSingleScalarProperty(PropertyType.RO_STRING_SET, numVertices,
        vPropHelpersSplits, parallelElementReader.getVertexLabelsPropertyIndex());
    // The labels are frozen first, and the result of optimize replaces the field, so later readers
    // get the optimized property.
    vertexLabels.freeze();
    vertexLabels = vertexLabels.optimize();
  }

  private void addDeferredVertexStringProperties(PropertyMap vertexProperties, long fromIndex, long toIndex) {
    LOG.debug("Adding default value to String properties of deferred vertices");
    // Nothing to fill when every vertex already received a value.
    if (fromIndex == toIndex) {
      return;
    }
    for (GmProperty<?> property : vertexProperties.values()) {
      // Only STRING properties are filled here; properties of other types are left as they are.
      if (property.getType() == PropertyType.STRING) {
        property.fill("", fromIndex, toIndex);
      }
    }
  }
}
