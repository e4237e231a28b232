/*
 * Builds the CSR arrays (begin offsets and destination indices) from partitioned edge source and
 * destination lists, then copies each edge property into CSR order. mergeEdges must run before any
 * getter, which otherwise throws IllegalStateException. It counts edges per source into begin and
 * records each edge's rank among its source's edges in a temporary offset array. A prefix sum
 * turns the counts into start positions, createCSR turns the ranks into absolute slots, and the
 * property copy reuses those slots, so the offset array is the shared map from global edge id to
 * CSR slot. The source and destination splits are closed as createCSR consumes them.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads property data to create the CSR data arrays
 */
public abstract class EdgeMerger implements MemoryResource {

    private static final Logger LOG = LoggerFactory.getLogger(EdgeMerger.class);

    protected final DataStructureFactory dataStructureFactory;

    protected final GraphConfig config;

    protected final int numVertices;

    protected final PartitionedEdgeGet partitionedEdgeGet;

    /**
     * Parallel per partition: position i of srcSplits[p] and dstSplits[p] describe the same edge,
     * and walking partitions in order gives the global edge id used throughout.
     */
    protected final BigIntSegmentList[] srcSplits;
    protected final BigIntSegmentList[] dstSplits;

    /**
     * array with reader helpers to perform the property copy in parallel (the inner array index corresponds to the
     * property index)
     */
    protected final PropReadHelper[][] propSplits;

    /**
     * Total loaded edges; sizes nodeIdx, the offset array and every edge property.
     */
    protected final long numEdges;
    protected final int numProperties;

    /**
     * After mergeEdges, the edges of vertex v occupy nodeIdx slots begin[v] up to begin[v+1].
     */
    protected long[] begin;
    protected IntArray nodeIdx;

    /**
     * Filled only when the partitioned getter enables edge key mapping or label loading; otherwise
     * they stay null.
     */
    protected LongArray edgeKeyArray;
    protected GmStringProperty edgeLabel;

    public EdgeMerger(final GraphConfig config,
                      final DataStructureFactory dataStructureFactory,
                      final int numVertices,
                      final PartitionedEdgeGet partitionedEdgeGet) {
        this.config = config;
        this.dataStructureFactory = dataStructureFactory;
        this.numVertices = numVertices;
        this.partitionedEdgeGet = partitionedEdgeGet;
        this.srcSplits = partitionedEdgeGet.getSrcVertexSplits();
        this.dstSplits = partitionedEdgeGet.getDstVertexSplits();
        this.propSplits = partitionedEdgeGet.getPropSplits();

        this.numEdges = partitionedEdgeGet.getLoadedElementCount();
        this.numProperties = partitionedEdgeGet.getNumProperties();
    }

    public long[] getBegin() {
        if (begin == null) {
            throw new IllegalStateException("call mergeEdges first");
        }
        return begin;
    }

    public IntArray getNodeIdx() {
        if (nodeIdx == null) {
            throw new IllegalStateException("call mergeEdges first");
        }
        return nodeIdx;
    }

    public LongArray getEdgeKeyMappingArray() {
        // Requires both the config flag and a merge that actually produced the array.
        if (!config.isLoadEdgeKeys() || edgeKeyArray == null) {
            throw new IllegalStateException("edge key array not created");
        }
        return edgeKeyArray;
    }

    public GmStringProperty getEdgeLabel() {
        if (!config.isEdgeLabelLoadingEnabled() || edgeLabel == null) {
            throw new IllegalStateException("edge label not created");
        }
        return edgeLabel;
    }

    public void mergeEdges(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps)
            throws InterruptedException, LoaderException {
        final long startTime = System.nanoTime();

        // CSR
        LOG.debug("allocate begin array");
        // The extra slot lets the prefix sum leave begin[numVertices] equal to numEdges, closing
        // the last vertex's range.
        begin = new long[numVertices + 1];

        LOG.debug("allocate nodeIdx array");
        // No initialization is needed because createCSR writes every slot exactly once, each edge
        // getting a distinct position.
        nodeIdx = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
        LOG.debug("allocate offset array");
        // Indexed by global edge id; try-with-resources frees it once properties are copied, since
        // nothing after the merge needs it.
        try (final LongArray offsetArray = dataStructureFactory.allocateLongArray(numEdges, Initialize.NO_INIT)) {
            // The steps depend on each other in this order: counts, then start positions, then
            // slots, then property placement by slot.
            countEdgesPerNode(offsetArray);
            AbstractLoader.checkCancelled(origin);
            computePrefixSum();
            AbstractLoader.checkCancelled(origin);
            createCSR(offsetArray);
            AbstractLoader.checkCancelled(origin);
            mergeProperties(edgeProps, origin, offsetArray);
            LOG.debug("free offset array");
        }

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.EDGE, "MERGE");
    }

    private void mergeProperties(PropertyMap edgeProps,
                                 TaskContext origin,
                                 LongArray offsetArray) throws InterruptedException, LoaderException {
        final List<GraphPropertyConfig> edgePropConfigs = config.getEdgeProps();

        // Property index i selects both the i-th config entry and the i-th helper in each split,
        // so the two must be in the same order.
        for (int edgePropIdx = 0; edgePropIdx < numProperties; edgePropIdx++) {
            AbstractLoader.checkCancelled(origin);
            final GraphPropertyConfig propConfig = edgePropConfigs.get(edgePropIdx);
            final GmProperty<?> eProp = allocateProperty(propConfig, edgePropIdx);

            edgeProps.put(propConfig.getName(), eProp);
            readProperty(offsetArray, edgePropIdx, eProp);
        }
        // The edge key is read as a LONG property at its own helper index; only its backing
        // LongArray is kept, not the property itself.
        if (partitionedEdgeGet.isCreateEdgeMapping()) {
            AbstractLoader.checkCancelled(origin);
            int edgePropIdx = partitionedEdgeGet.getEdgeKeyPropIdx();
            GmProperty<?> edgeKeyProp = LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory, PropertyType.LONG, numEdges, propSplits,
                    edgePropIdx);
            readProperty(offsetArray, edgePropIdx, edgeKeyProp);
            edgeKeyArray = ((LongProperty) edgeKeyProp).getLongArray();
        }
        if (partitionedEdgeGet.isEdgeLabelLoadingEnabled()) {
            AbstractLoader.checkCancelled(origin);
            int edgePropIdx = partitionedEdgeGet.getEdgeLabelPropIdx();
            edgeLabel = (GmStringProperty) LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory, PropertyType.STRING,
                    numEdges, propSplits, edgePropIdx);
            readProperty(offsetArray, edgePropIdx, edgeLabel);
        }
    }

    /**
     * Walks the splits in the same global edge order as countEdgesPerNode, so
     * offsetArray.get(edgeId) gives the CSR slot for each value; e.g. with slots [0,2,1] the third
     * value read lands at slot 1.
     */
    private void readProperty(LongArray offsetArray, int edgePropIdx, GmProperty<?> eProp) {
        long edgeId = 0;
        for (PropReadHelper[] propSplit : propSplits) {
            final PropReadHelper propReadHelper = propSplit[edgePropIdx];
            propReadHelper.prepareCopy(eProp);
            LOG.debug("prepare copy for {} {}.", edgePropIdx, propSplit[edgePropIdx].getClass().getSimpleName());
            for (long i = 0; i < propReadHelper.size(); i++) {
                final long destIdx = offsetArray.get(edgeId++);
                propReadHelper.copyNextElement(destIdx);
            }
            // Each helper is closed as soon as its split has been copied.
            propReadHelper.close();
        }
    }

    private GmProperty<?> allocateProperty(GraphPropertyConfig edgePropConfig,
                                                      int edgePropIdx) throws LoaderException {
        final PropertyType type = edgePropConfig.getType();
        final int dimension = edgePropConfig.getDimension();
        final String name = edgePropConfig.getName();
        LOG.debug("allocate array for edge property {}", name);

        return LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dimension, numEdges, propSplits, edgePropIdx);
    }

    /**
     * Converts each edge's rank into an absolute slot and stores the destination there; e.g. edges
     * (0,5),(2,6),(0,7) with begin [0,2,2,3] and ranks [0,0,1] give slots 0,2,1 and nodeIdx
     * [5,7,6].
     */
    private void createCSR(LongArray offsetArray) {
        long edgeId = 0;

        for (int partition = 0; partition < dstSplits.length; partition++) {
            final BigIntSegmentList srcs = srcSplits[partition];
            final BigIntSegmentList dsts = dstSplits[partition];

            final long splitsSize = srcs.size();
            for (long i = 0; i < splitsSize; i++) {
                final int srcIdx = srcs.get(i);
                final int dstIdx = dsts.get(i);
                final long loc = begin[srcIdx] + offsetArray.get(edgeId);
                // The rank is overwritten with the absolute slot so the property copy can place
                // values without recomputing it.
                offsetArray.set(edgeId, loc);
                nodeIdx.set(loc, dstIdx);
                edgeId += 1;
            }
            dsts.close();
            srcs.close();
        }
    }

    /**
     * Exclusive prefix sum in place: counts [2,0,1,0] become [0,2,2,3] and the running total ends
     * at 3, the edge count.
     */
    private void computePrefixSum() {
        long prefixSum = 0;
        for (int v = 0; v < numVertices + 1; v++) {
            final long prefixSumNext = prefixSum + begin[v];
            begin[v] = prefixSum;
            prefixSum = prefixSumNext;
        }
        assert prefixSum == numEdges;
    }

    /**
     * Uses begin as a per-source counter, so each edge's stored value is how many earlier edges
     * share its source; e.g. sources 0,2,0 give ranks 0,0,1 and counts [2,0,1,0]. Source ids must
     * lie in [0, numVertices).
     */
    private void countEdgesPerNode(LongArray offsetArray) {
        long edgeId = 0;
        assert srcSplits.length == dstSplits.length;
        for (BigIntSegmentList srcs : srcSplits) {
            final long splitsSize = srcs.size();
            for (long idx = 0; idx < splitsSize; idx++) {
                final int srcIdx = srcs.get(idx);
                offsetArray.set(edgeId, begin[srcIdx]);
                begin[srcIdx] += 1;
                edgeId += 1;
            }
        }
    }

}
