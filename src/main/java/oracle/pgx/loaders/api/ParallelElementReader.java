/*
 * Reads a graph's vertices and edges in parallel, one reader task per input partition, storing
 * each partition's vertex keys, edge endpoint keys and property helpers in per-partition arrays
 * that the getters expose. readCombinedData serves formats where one parser yields both element
 * kinds, while readVertexData and readEdgeData serve separated formats in batches of partitions.
 * Only readCombinedData and readVertexData call initialize, which sets the partition counts and
 * sizes the arrays, so readEdgeData must follow one of them on the same instance. Under INDEXED
 * string pooling, string properties and labels use pools keyed by property slot.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import oracle.pgx.common.types.Node;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.LocalIndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParallelElementReader extends AbstractElementReader implements MemoryResource {

    private static final Logger LOG = LoggerFactory.getLogger(ParallelElementReader.class);

    private final PgxLoader loader;
    private final GraphConfig graphConfig;
    private final GraphLoadingContext graphLoadingContext;
    private final FilterContext filterContext;

    private final DataStructureFactory dataStructureFactory;

    /**
     * One key holder per vertex partition; the array is sized in initializeSplits, and each entry
     * is created only when that partition's reader task is built.
     */
    protected BigList[] vertexKeysSplits;
    /**
     * Source keys per edge partition, paired by partition index with destinationVertexSplits, and
     * both are handed to the same reader task.
     */
    protected BigList[] sourceVertexSplits;
    protected BigList[] destinationVertexSplits;

    /**
     * Per partition, one helper per configured property followed by extra slots for labels and,
     * for edges, edge keys; the index getters at the bottom locate those slots.
     */
    protected PropReadHelper[][] vPropHelpersSplits;
    protected PropReadHelper[][] ePropHelpersSplits;
    /**
     * Null unless the runtime uses the INDEXED string pooling strategy; otherwise maps a property
     * slot index to the pool for that STRING property or for the label slot.
     */
    protected Int2ObjectMap<IndexedStringPool> vertexStringPools;
    protected Int2ObjectMap<IndexedStringPool> edgeStringPools;

    /**
     * Each offset is 1 when its feature is on and 0 otherwise, except the edge key offset, which
     * is the label offset plus 1 so the key slot lands after the label slot. Example with 3 edge
     * properties and both features on: label index 3-1+1 = 3, key index 3-1+2 = 4, and 3 + max(2,
     * 1) = 5 helper slots.
     */
    private final int edgeLabelPropertyOffset;
    private final int edgeKeyPropertyOffset;
    private final int numEdgeProperties;
    private final int vertexLabelsPropertyOffset;
    private final int numVertexProperties;

    /**
     * Read once at construction; when set, the matching read method builds no tasks, though
     * readVertexData still runs initialize.
     */
    protected final boolean shouldSkipVertices;
    protected final boolean shouldSkipEdges;

    /**
     * Set by initialize; edges reuse the vertex partition count unless the format stores vertices
     * and edges separately.
     */
    private int numEdgePartitions;
    private int numVertexPartitions;

    ParallelElementReader(PgxLoader loader, GraphLoadingContext graphLoadingContext) {
        super(graphLoadingContext.getErrorHandlingConfig());
        this.loader = loader;
        this.graphConfig = graphLoadingContext.getGraphConfig();
        this.graphLoadingContext = graphLoadingContext;
        this.dataStructureFactory = graphLoadingContext.getDataStructureFactory();
        this.filterContext = graphLoadingContext.getFilterContext();
        this.numVertexProperties = graphConfig.numNodeProperties();
        this.numEdgeProperties = graphConfig.numEdgeProperties();
        this.shouldSkipVertices = graphLoadingContext.shouldSkipVertices();
        this.shouldSkipEdges = graphLoadingContext.shouldSkipEdges();
        this.vertexLabelsPropertyOffset = graphLoadingContext.isVertexLabelsLoadingEnabled() ? 1 : 0;
        this.edgeLabelPropertyOffset = graphLoadingContext.isEdgeLabelLoadingEnabled() ? 1 : 0;
        this.edgeKeyPropertyOffset = graphLoadingContext.isEdgeKeyMappingEnabled() ? edgeLabelPropertyOffset + 1 : 0;
    }

    public BigList[] getVertexKeysSplits() {
        return vertexKeysSplits;
    }

    public BigList[] getSourceVertexSplits() {
        return sourceVertexSplits;
    }

    public BigList[] getDestinationVertexSplits() {
        return destinationVertexSplits;
    }

    public PropReadHelper[][] getVertexPropHelpersSplits() {
        return vPropHelpersSplits;
    }

    public PropReadHelper[][] getEdgePropHelpersSplits() {
        return ePropHelpersSplits;
    }

    /**
     * The parsing context is initialized before the partition counts are read, so the counts come
     * from the initialized context.
     */
    private void initialize() throws LoaderException {
        graphLoadingContext.initializeParsingContext();
        numVertexPartitions = graphLoadingContext.getNumVertexPartitions();
        if (graphConfig.getFormat().hasVerticesAndEdgesSeparatedFormat()) {
            numEdgePartitions = graphLoadingContext.getNumEdgePartitions();
        } else {
            // Combined formats read both element kinds from the same partitions, which lets
            // readCombinedData index the edge arrays with vertex partition numbers.
            numEdgePartitions = numVertexPartitions;
        }
        initializeSplits();
    }

    /**
     * Only sizes the arrays; entries stay null until initializeVertexSplit or initializeEdgeSplit
     * fills a partition, so after readVertexData alone every edge entry is still null.
     */
    private void initializeSplits() {
        vertexKeysSplits = KeyHolderUtils.createKeyHolderArray(graphConfig.getVertexIdType(), numVertexPartitions);
        sourceVertexSplits = KeyHolderUtils.createKeyHolderArray(graphConfig.getVertexIdType(), numEdgePartitions);
        destinationVertexSplits = KeyHolderUtils.createKeyHolderArray(graphConfig.getVertexIdType(), numEdgePartitions);

        vPropHelpersSplits = new PropReadHelper[numVertexPartitions][];
        ePropHelpersSplits = new PropReadHelper[numEdgePartitions][];

        initializeIndexedPools();
    }

    /**
     * The pool maps are built once per initialize call and the same map objects are passed to
     * every partition's helper setup, so all partitions see the same pools.
     */
    private void initializeIndexedPools() {
        if (loader.getRuntimeConfig().getStringPoolingStrategy() == StringPoolingStrategy.INDEXED) {
            vertexStringPools = createStringPools(graphConfig.getVertexProps());
            addLabelPoolIfNecessary(vertexStringPools, graphLoadingContext.isVertexLabelsLoadingEnabled(), this::getVertexLabelsPropertyIndex);
            edgeStringPools = createStringPools(graphConfig.getEdgeProps());
            addLabelPoolIfNecessary(edgeStringPools, graphLoadingContext.isEdgeLabelLoadingEnabled(), this::getEdgeLabelPropertyIndex);
        } else {
            vertexStringPools = null;
            edgeStringPools = null;
        }
    }

    /**
     * The label slot index equals the number of configured properties (last index plus one), so it
     * never collides with the keys 0..n-1 set by createStringPools; each pool is capped at the
     * runtime's max distinct strings per pool.
     */
    private void addLabelPoolIfNecessary(
            Int2ObjectMap<IndexedStringPool> pool,
            boolean labelsEnabled,
            IntSupplier indexSupplier
    ) {
        if (!labelsEnabled) {
            return;
        }
        int maxDistinctStringsPerPool = loader.getRuntimeConfig().getMaxDistinctStringsPerPool();
        pool.put(indexSupplier.getAsInt(), InMemIndexedStringPool.createIndexedPoolWithMaxSize(maxDistinctStringsPerPool));
    }

    /**
     * Keys are positions in the property list and only STRING properties get an entry; for props
     * [INT, STRING, STRING] the keys are 1 and 2, and a lookup of 0 returns the fastutil map's
     * default, null.
     */
    private Int2ObjectMap<IndexedStringPool> createStringPools(List<GraphPropertyConfig> props) {
        Int2ObjectMap<IndexedStringPool> map = new Int2ObjectOpenHashMap<>();
        int numProps = props.size();
        int maxDistinctStringsPerPool = loader.getRuntimeConfig().getMaxDistinctStringsPerPool();
        for (int i = 0; i < numProps; i++) {
            if (props.get(i).getType() == PropertyType.STRING) {
                map.put(i, InMemIndexedStringPool.createIndexedPoolWithMaxSize(maxDistinctStringsPerPool));
            }
        }
        return map;
    }

    /**
     * Both the helpers and the key holder are stored in this partition's slot and later passed to
     * the partition's reader task.
     */
    private void initializeVertexSplit(int vertexPartition) throws LoaderException {
        createVertexPropReadHelpers(vertexPartition);
        vertexKeysSplits[vertexPartition] = KeyHolderUtils.createKeyHolder(graphConfig.getVertexIdType(), dataStructureFactory);
    }

    private void initializeEdgeSplit(int edgePartition) throws LoaderException {
        createEdgePropReadHelpers(edgePartition);
        sourceVertexSplits[edgePartition] = KeyHolderUtils.createKeyHolder(graphConfig.getVertexIdType(), dataStructureFactory);
        destinationVertexSplits[edgePartition] = KeyHolderUtils.createKeyHolder(graphConfig.getVertexIdType(), dataStructureFactory);
    }

    /**
     * Closes the key holders and helpers of every partition through AutoCloseableHelper.
     */
    @Override
    public void close() {
        AutoCloseableHelper.closeAll(vertexKeysSplits, sourceVertexSplits, destinationVertexSplits);
        AutoCloseableHelper.closeAll(vPropHelpersSplits);
        AutoCloseableHelper.closeAll(ePropHelpersSplits);
    }

    /**
     * Reads vertex and edge data together, using one combined parser per partition.
     */
    public void readCombinedData(TaskContext origin, List<GraphBuilderListener> listeners) throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ DATA [START]");
        long startTime = System.nanoTime();

        // Sets partition counts and arrays; here the edge count equals the vertex count unless the
        // format is separated.
        initialize();

        // One counter shared by every task built below, so all partitions add to the same total.
        AtomicLong totalCount = new AtomicLong(0);
        List<ElementReaderTask> readerTasks = new ArrayList<>(numVertexPartitions);
        // Each vertex partition gets both vertex and edge splits because its combined parser
        // yields both element kinds.
        for (int partition = 0; partition < numVertexPartitions; partition++) {
            initializeVertexSplit(partition);
            initializeEdgeSplit(partition);
            CombinedVertexEdgeParser parser = graphLoadingContext.createCombinedVertexEdgeParser(partition);
            ElementReaderTask readerTask;
            // The filter variant is chosen when any filter expression exists; both variants take
            // the same arguments.
            if (filterContext.hasFilterExpression()) {
                readerTask =
                        new ElementReaderTaskWithFilter(
                                totalCount,
                                vertexKeysSplits[partition],
                                sourceVertexSplits[partition],
                                destinationVertexSplits[partition],
                                vPropHelpersSplits[partition],
                                ePropHelpersSplits[partition],
                                parser,
                                graphLoadingContext,
                                loggedMissedKeys
                        );
            } else {
                readerTask =
                        new ElementReaderTask(
                                totalCount,
                                vertexKeysSplits[partition],
                                sourceVertexSplits[partition],
                                destinationVertexSplits[partition],
                                vPropHelpersSplits[partition],
                                ePropHelpersSplits[partition],
                                parser,
                                graphLoadingContext,
                                loggedMissedKeys
                        );
            }
            // Done before batchInvoke so each task knows the label and edge key helper slots.
            setLabelPropertyIndex(readerTask);
            readerTasks.add(readerTask);
        }
        // All partitions go into one batch here, unlike the separated paths, which group
        // partitions by the configured batch size.
        LoaderUtils.batchInvoke(readerTasks);

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "READ DATA [DONE]");
    }

    public void readVertexData(TaskContext origin, final List<GraphBuilderListener> listeners) throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ VERTEX DATA [START]");
        long startTime = System.nanoTime();

        // Runs even when vertices are skipped, so partition counts and split arrays exist for a
        // later readEdgeData call.
        initialize();

        if (!shouldSkipVertices) {
            final AtomicLong totalVertexCount = new AtomicLong(0);
            readVertexData(origin, listeners, totalVertexCount);
        }

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "READ VERTEX DATA [DONE]");
    }

    private void readVertexData(
            TaskContext origin,
            final List<GraphBuilderListener> listeners,
            final AtomicLong totalVertexCount
    ) throws LoaderException {
        // Partitions are processed batchSize at a time: with 10 partitions and batch size 4 the
        // batches cover 0-3, 4-7 and 8-9, the last clipped by the partition < numVertexPartitions
        // test.
        int batchSize = graphLoadingContext.getVertexBatchSize();
        for (int batchStart = 0; batchStart < numVertexPartitions; batchStart += batchSize) {
            List<VertexReaderTask> readerTasks = new ArrayList<>(batchSize);
            // Prepares the context for this batch before any of its parsers are created.
            graphLoadingContext.initializeVertexBatch(batchStart, batchSize);
            int batchEnd = batchStart + batchSize;
            boolean hasStreamFilter = filterContext.hasVertexStreamFilter();
            for (int partition = batchStart; partition < batchEnd && partition < numVertexPartitions; partition++) {
                initializeVertexSplit(partition);
                SeparatedParser parser = graphLoadingContext.createSeparatedVertexEdgeParser(partition);

                VertexReaderTask readerTask;
                // Only the unfiltered task receives the vertex property configs.
                if (hasStreamFilter) {
                    readerTask =
                            new VertexReaderTaskWithFilter(
                                    totalVertexCount,
                                    vertexKeysSplits[partition],
                                    vPropHelpersSplits[partition],
                                    parser,
                                    graphLoadingContext,
                                    loggedMissedKeys
                            );
                } else {
                    readerTask =
                            new VertexReaderTask(
                                    totalVertexCount,
                                    vertexKeysSplits[partition],
                                    vPropHelpersSplits[partition],
                                    parser,
                                    graphLoadingContext,
                                    graphConfig.getVertexProps(),
                                    loggedMissedKeys
                            );
                }
                setLabelPropertyIndex(readerTask);
                readerTasks.add(readerTask);
            }
            LoaderUtils.batchInvoke(readerTasks);
        }
    }

    /**
     * Does not call initialize; it relies on a previous readVertexData or readCombinedData on this
     * instance to have set numEdgePartitions and sized the edge split arrays.
     */
    public void readEdgeData(TaskContext origin, final List<GraphBuilderListener> listeners, PropertyMap vertexProps,
            VertexKeyMappingBuilder vertexKeyMappingBuilder) throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ EDGE DATA [START]");
        long startTime = System.nanoTime();

        if (!shouldSkipEdges) {
            final AtomicLong totalEdgeCount = new AtomicLong(0);
            readEdgeData(origin, listeners, vertexProps, vertexKeyMappingBuilder, totalEdgeCount);
        }

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "READ EDGE DATA [DONE]");
    }

    /**
     * Same batching as the vertex path over edge partitions: each batch initializes the context,
     * builds one task per partition with fresh edge splits, and invokes them together.
     */
    public void readEdgeData(TaskContext origin, final List<GraphBuilderListener> listeners, PropertyMap vertexProps,
            VertexKeyMappingBuilder vertexKeyMappingBuilder, final AtomicLong totalEdgeCount)
            throws LoaderException {
        int batchSize = graphLoadingContext.getEdgeBatchSize();
        for (int batchStart = 0; batchStart < numEdgePartitions; batchStart += batchSize) {
            List<EdgeReaderTask> readerTasks = new ArrayList<>(batchSize);
            graphLoadingContext.initializeEdgeBatch(batchStart, batchSize);
            int batchEnd = batchStart + batchSize;
            boolean hasStreamFilter = filterContext.hasEdgeStreamFilter();
            // Tells each edge task whether a vertex stream filter is active, alongside the vertex
            // key mapping builder it receives.
            boolean hasVertexFilter = filterContext.hasVertexStreamFilter();
            for (int partition = batchStart; partition < batchEnd && partition < numEdgePartitions; partition++) {
                initializeEdgeSplit(partition);
                SeparatedParser parser = graphLoadingContext.createSeparatedVertexEdgeParser(partition);
                EdgeReaderTask readerTask;
                // Only the filtered task gets vertexProps; the plain task gets the edge property
                // configs instead.
                if (hasStreamFilter) {
                    readerTask =
                            new EdgeReaderTaskWithFilter(
                                    totalEdgeCount,
                                    sourceVertexSplits[partition],
                                    destinationVertexSplits[partition],
                                    ePropHelpersSplits[partition],
                                    vertexProps,
                                    parser,
                                    graphLoadingContext,
                                    vertexKeyMappingBuilder,
                                    hasVertexFilter,
                                    loggedMissedKeys
                            );
                } else {
                    readerTask =
                            new EdgeReaderTask(
                                    totalEdgeCount,
                                    sourceVertexSplits[partition],
                                    destinationVertexSplits[partition],
                                    ePropHelpersSplits[partition],
                                    parser,
                                    graphLoadingContext,
                                    graphConfig.getEdgeProps(),
                                    vertexKeyMappingBuilder,
                                    hasVertexFilter,
                                    loggedMissedKeys
                            );
                }
                setLabelPropertyIndex(readerTask);
                readerTasks.add(readerTask);
            }
            LoaderUtils.batchInvoke(readerTasks);
        }
    }

    /**
     * Each setter is guarded by its feature flag because the index getters assert that flag;
     * vertex and edge tasks are passed here too, so both are ElementReaderTask subtypes.
     */
    private void setLabelPropertyIndex(ElementReaderTask readerTask) {
        if (graphLoadingContext.isVertexLabelsLoadingEnabled()) {
            readerTask.setVertexLabelsPropertyIndex(getVertexLabelsPropertyIndex());
        }
        if (graphLoadingContext.isEdgeLabelLoadingEnabled()) {
            readerTask.setEdgeLabelPropertyIndex(getEdgeLabelPropertyIndex());
        }
        if (graphLoadingContext.isEdgeKeyMappingEnabled()) {
            readerTask.setEdgeKeyPropertyIndex(getEdgeKeyPropertyIndex());
        }
    }

    private void createVertexPropReadHelpers(int vertexPartition) throws LoaderException {
        // One extra slot when labels are on: with 4 vertex properties, 5 helpers and labels at
        // index 4.
        int actualPropCount = numVertexProperties + vertexLabelsPropertyOffset;
        createPropReadHelpers(vPropHelpersSplits, vertexStringPools, numVertexProperties, actualPropCount,
                vertexPartition, true);
        if (graphLoadingContext.isVertexLabelsLoadingEnabled()) {
            String labelValueDelimiter = graphConfig.getLoading().getPropertyValueDelimiter();
            // Labels taken from a property or split by a delimiter use the labels reader with the
            // pooled labels (null without indexed pooling); otherwise they are read as a plain
            // RO_STRING_SET property defaulting to Node.NO_VERTEX_LABELS.
            if (graphLoadingContext.isVertexPropertyAsLabelLoadingEnabled() || labelValueDelimiter != null) {
                IndexedStringPool localStringPool = getGlobalVertexLabelsPool();
                PartitionedGetUtils.setupPropAsLabelsReader(
                        dataStructureFactory,
                        vPropHelpersSplits[vertexPartition],
                        getVertexLabelsPropertyIndex(),
                        graphConfig.getErrorHandling(),
                        graphConfig.getFormat(),
                        localStringPool,
                        labelValueDelimiter
                );
            } else {
                PartitionedGetUtils.setupExtraPropReader(
                        vPropHelpersSplits[vertexPartition],
                        getVertexLabelsPropertyIndex(),
                        PropertyType.RO_STRING_SET,
                        "Vertex Labels",
                        Node.NO_VERTEX_LABELS,
                        graphConfig.getErrorHandling(),
                        graphConfig.getFormat(),
                        graphConfig.getVertexIdType(),
                        graphConfig.createDateFormat(),
                        null,
                        dataStructureFactory
                );
            }
        }
    }

    private void createEdgePropReadHelpers(int edgePartition) throws LoaderException {
        // The max covers both extra slots because the key offset already counts the label slot:
        // keys alone give 1, labels alone 1, both give 2.
        int actualPropCount = numEdgeProperties + Math.max(edgeKeyPropertyOffset, edgeLabelPropertyOffset);
        createPropReadHelpers(ePropHelpersSplits, edgeStringPools, numEdgeProperties, actualPropCount, edgePartition,
                false);
        if (graphLoadingContext.isEdgeLabelLoadingEnabled()) {
            // The edge label reader gets the shared pool itself, while vertex labels get a
            // LocalIndexedStringPool wrapper; an empty string is the default label.
            IndexedStringPool stringPool = getGlobalEdgeLabelsPool();
            PartitionedGetUtils.setupExtraPropReader(
                    ePropHelpersSplits[edgePartition],
                    getEdgeLabelPropertyIndex(),
                    PropertyType.STRING,
                    "Edge Label",
                    "",
                    graphConfig.getErrorHandling(),
                    graphConfig.getFormat(),
                    graphConfig.getVertexIdType(),
                    graphConfig.createDateFormat(),
                    stringPool,
                    dataStructureFactory
            );
        }

        // Edge keys are read as LONG with -1 as the default and no string pool.
        if (graphLoadingContext.isEdgeKeyMappingEnabled()) {
            PartitionedGetUtils.setupExtraPropReader(
                    ePropHelpersSplits[edgePartition],
                    getEdgeKeyPropertyIndex(),
                    PropertyType.LONG,
                    "Edge Keys",
                    -1L,
                    graphConfig.getErrorHandling(),
                    graphConfig.getFormat(),
                    graphConfig.getVertexIdType(),
                    graphConfig.createDateFormat(),
                    null,
                    dataStructureFactory
            );
        }
    }

    /**
     * Wraps the shared label pool in a new LocalIndexedStringPool on every call, so each vertex
     * partition gets its own wrapper over the same pool; returns null without indexed pooling.
     */
    private IndexedStringPool getGlobalVertexLabelsPool() {
        if (vertexStringPools == null) {
            return null;
        }
        IndexedStringPool stringPool = vertexStringPools.get(getVertexLabelsPropertyIndex());
        return new LocalIndexedStringPool(stringPool);
    }

    /**
     * Returns the shared pool itself, so all edge partitions use one object; returns null without
     * indexed pooling.
     */
    private IndexedStringPool getGlobalEdgeLabelsPool() {
        if (edgeStringPools == null) {
            return null;
        }
        return edgeStringPools.get(getEdgeLabelPropertyIndex());
    }

    /**
     * Error handling configs cover only the numProperties configured properties, while the array
     * is sized actualPropCount; the extra label or key slots are filled afterwards by the callers'
     * setup calls.
     */
    private void createPropReadHelpers(PropReadHelper[][] propHelpersSplits, Int2ObjectMap<IndexedStringPool> stringPools, int numProperties, int actualPropCount,
            int partition, boolean vertexProps) throws LoaderException {
        PgxObjectParser.ErrorHandlingConfig[] errorHandlingConfigs = PartitionedGetUtils.createErrorHandlingConfigs(graphConfig.getErrorHandling(), graphConfig.getFormat(), numProperties);
        propHelpersSplits[partition] = new PropReadHelper[actualPropCount];
        PartitionedGetUtils.fillPropReadHelpers(propHelpersSplits[partition], errorHandlingConfigs, stringPools, vertexProps,
                graphConfig, dataStructureFactory);
    }

    /**
     * Slot right after the last configured property (numVertexProperties when labels are on);
     * callers must check the feature first, as the assert only fires with assertions enabled.
     */
    protected int getVertexLabelsPropertyIndex() {
        assert graphLoadingContext.isVertexLabelsLoadingEnabled();
        return numVertexProperties - 1 + vertexLabelsPropertyOffset;
    }

    protected int getEdgeLabelPropertyIndex() {
        assert graphLoadingContext.isEdgeLabelLoadingEnabled();
        return numEdgeProperties - 1 + edgeLabelPropertyOffset;
    }

    /**
     * Sits after the label slot when edge labels are on (numEdgeProperties + 1), otherwise at
     * numEdgeProperties.
     */
    protected int getEdgeKeyPropertyIndex() {
        assert graphLoadingContext.isEdgeKeyMappingEnabled();
        return numEdgeProperties - 1 + edgeKeyPropertyOffset;
    }
}
