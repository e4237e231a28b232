/*
 * Reads the edge rows of one table partition by partition, collecting for each partition a list of
 * source vertex keys, a list of destination vertex keys and an array of property read helpers.
 * readEdgeData prepares the parsing context and the per-partition arrays, then walks the
 * partitions in batches; for each partition it builds fresh key holders and helpers, wraps them
 * with a parser in an EdgeReaderTask that shares one AtomicLong edge counter, and hands the batch
 * to LoaderUtils.batchInvoke. When enabled, the edge label and the edge key are read as extra
 * property columns placed after the configured properties. The filled arrays are exposed through
 * getters for the merge step and released by close.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.EdgeReaderTask;
import oracle.pgx.loaders.api.ElementReaderTask;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyToIdConverter;

public final class EdgeReader extends ElementReader {
    protected BigList[] sourceVertexSplits;
    protected BigList[] destinationVertexSplits;

    private final int edgeLabelPropertyOffset;
    private final int edgeKeyPropertyOffset;

    EdgeReader(TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
        // Offsets of the extra columns past the last configured property. With both features on,
        // the label offset is 1 and the key offset 2; with only key mapping on, the key offset is
        // 1; a disabled feature has offset 0.
        edgeLabelPropertyOffset = tableLoadingContext.isEdgeLabelLoadingEnabled() ? 1 : 0;
        edgeKeyPropertyOffset = tableLoadingContext.isEdgeKeyMappingEnabled() ? (edgeLabelPropertyOffset + 1) : 0;
    }

    public BigList[] getSourceVertexSplits() {
        return this.sourceVertexSplits;
    }

    public BigList[] getDestinationVertexSplits() {
        return this.destinationVertexSplits;
    }

    @Override
    protected void initialize() throws LoaderException {
        // The parsing context is initialized before the partition count is read, and the split
        // arrays are then sized from that count.
        tableLoadingContext.initializeParsingContext();
        this.numPartitions = this.tableLoadingContext.getNumPartitions();

        this.initializeSplits();
    }

    @Override
    protected void initializeSplits() {
        this.sourceVertexSplits =
                KeyHolderUtils.createKeyHolderArray(this.tableConfig.getSourceVertexIdType(), this.numPartitions);
        this.destinationVertexSplits =
                KeyHolderUtils.createKeyHolderArray(this.tableConfig.getDestinationVertexIdType(), this.numPartitions);
        // Each partition slot starts as null and is filled by createEdgePropReadHelpers when that
        // partition is read.
        this.propHelpersSplits = new PropReadHelper[this.numPartitions][];

        initializeIndexedPools();
    }

    @Override
    protected void initializeIndexedPools() {
        // Indexed string pools exist only under the INDEXED strategy; otherwise stringPools is
        // null and the label reader gets a null pool.
        if (poolingStrategy == StringPoolingStrategy.INDEXED) {
            this.stringPools = this.createStringPools(this.tableConfig.getProps());
            // The label pool is keyed by the label column index, next to the pools of the STRING
            // properties.
            this.addLabelPoolIfNecessary(this.stringPools, tableLoadingContext.isEdgeLabelLoadingEnabled(),
                    this::getEdgeLabelPropertyIndex);
        } else {
            this.stringPools = null;
        }
    }

    /**
     * Replaces this partition's helpers and key holders with fresh ones before its task is
     * created.
     */
    private void initializeEdgeSplit(int edgePartition)
            throws LoaderException {
        createEdgePropReadHelpers(edgePartition);

        this.sourceVertexSplits[edgePartition] = KeyHolderUtils
                .createKeyHolder(this.tableConfig.getSourceVertexIdType(), this.dataStructureFactory);
        this.destinationVertexSplits[edgePartition] = KeyHolderUtils
                .createKeyHolder(this.tableConfig.getDestinationVertexIdType(), this.dataStructureFactory);
    }

    @Override
    protected void setLabelPropertyIndex(ElementReaderTask readerTask) {
        // Indices are passed only for enabled features, since the index getters assert that their
        // feature is on.
        if (tableLoadingContext.isEdgeLabelLoadingEnabled()) {
            readerTask.setEdgeLabelPropertyIndex(getEdgeLabelPropertyIndex());
        }
        if (tableLoadingContext.isEdgeKeyMappingEnabled()) {
            readerTask.setEdgeKeyPropertyIndex(getEdgeKeyPropertyIndex());
        }
    }

    public void readEdgeData(VertexKeyToIdConverter srcKeyMapping, VertexKeyToIdConverter dstKeyMapping)
            throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ EDGE DATA [START]");
        long startTime = System.nanoTime();

        this.initialize();

        // One counter is shared by every task of every batch.
        AtomicLong totalEdgeCount = new AtomicLong(0);
        readEdgeData(totalEdgeCount, srcKeyMapping, dstKeyMapping);

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "READ EDGE DATA [DONE]");
    }

    private void readEdgeData(AtomicLong totalEdgeCount, VertexKeyToIdConverter srcKeyMapping,
            VertexKeyToIdConverter dstKeyMapping)
            throws LoaderException {
        // partitionStart: Contains the 1st edge partition number for each batch loop.
        int batchSize = this.tableLoadingContext.getBatchSize();
        // Partitions are processed batchSize at a time; with 10 partitions and a batch size of 4
        // the batches cover 0 to 3, 4 to 7 and 8 to 9.
        for (int partitionStart = 0; partitionStart < this.numPartitions; partitionStart += batchSize) {
            List<EdgeReaderTask> readerTasks = new ArrayList<>(batchSize);
            this.tableLoadingContext.initializeBatch(partitionStart, batchSize);
            // Determine edge partition numbers for all threads that get read in this loop.
            // partitionStart is the 1st one, and partitionEnd is one past the last one.
            int partitionEnd = partitionStart + batchSize;
            // Create read tasks for each thread executing the batch read.

            for (int partition = partitionStart; partition < partitionEnd && partition < this.numPartitions;
                    partition++) {
                initializeEdgeSplit(partition);
                SeparatedParser parser = this.tableLoadingContext.createSeparatedVertexEdgeParser(partition);
                EdgeReaderTask readerTask = new EdgeReaderTask(totalEdgeCount, this.sourceVertexSplits[partition],
                        this.destinationVertexSplits[partition], this.propHelpersSplits[partition], parser,
                        this.tableLoadingContext, this.tableConfig.getProps(), srcKeyMapping, dstKeyMapping, false,
                        this.loggedMissedKeys);
                setLabelPropertyIndex(readerTask);
                readerTasks.add(readerTask);
            }
            // Every task of the current batch is handed over together before the loop moves to the
            // next batch.
            LoaderUtils.batchInvoke(readerTasks);
        }
    }

    private void createEdgePropReadHelpers(int edgePartition) throws LoaderException {
        // The helper array holds the configured properties plus the extra columns. With 3
        // properties and both features on, it has 3 + 2 = 5 slots, the label in slot 3 and the key
        // in slot 4.
        int actualPropCount = this.numProperties + Math.max(edgeKeyPropertyOffset, edgeLabelPropertyOffset);
        createPropReadHelpers(this.propHelpersSplits, this.stringPools, this.numProperties, actualPropCount,
                edgePartition, false);
        if (tableLoadingContext.isEdgeLabelLoadingEnabled()) {
            IndexedStringPool stringPool = getGlobalEdgeLabelsPool();
            // The label column is read as a STRING with empty-string default into the shared label
            // pool, which is null unless pooling is INDEXED.
            PartitionedGetUtils.setupExtraPropReader(this.propHelpersSplits[edgePartition],
                    getEdgeLabelPropertyIndex(), PropertyType.STRING, "Edge Label", "", this.tableConfig.getErrorHandling(),
                    this.tableConfig.getFormat(), this.tableConfig.getIdType(), this.tableConfig.createDateFormat(),
                    stringPool, this.dataStructureFactory);
        }
        if (tableLoadingContext.isEdgeKeyMappingEnabled()) {
            // The key column is read as a LONG with default -1 and no string pool.
            PartitionedGetUtils.setupExtraPropReader(this.propHelpersSplits[edgePartition], getEdgeKeyPropertyIndex(),
                    PropertyType.LONG, "Edge Keys", -1L, this.tableConfig.getErrorHandling(),
                    this.tableConfig.getFormat(), this.tableConfig.getIdType(), this.tableConfig.createDateFormat(), null,
                    this.dataStructureFactory);
        }
    }

    private IndexedStringPool getGlobalEdgeLabelsPool() {
        if (stringPools == null) {
            return null;
        }
        return stringPools.get(getEdgeLabelPropertyIndex());
    }

    protected int getEdgeLabelPropertyIndex() {
        assert tableLoadingContext.isEdgeLabelLoadingEnabled();
        // With 3 properties and labels on, this gives 3 - 1 + 1 = 3, the first slot after the
        // configured properties.
        return this.numProperties - 1 + edgeLabelPropertyOffset;
    }

    protected int getEdgeKeyPropertyIndex() {
        assert tableLoadingContext.isEdgeKeyMappingEnabled();
        // With 3 properties the key lands in slot 4 when labels are also loaded and in slot 3
        // otherwise.
        return this.numProperties - 1 + edgeKeyPropertyOffset;
    }

    @Override
    public void close() {
        // Source keys, destination keys and then the base class's helpers are passed together to
        // closeAll.
        AutoCloseableHelper.closeAll(new MemoryResource[][] {
                this.sourceVertexSplits,
                this.destinationVertexSplits,
                {super::close}});
    }
}
