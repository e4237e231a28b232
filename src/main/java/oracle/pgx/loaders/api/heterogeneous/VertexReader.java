/*
 * Reads vertex data partition by partition. readVertexData first calls initialize, which prepares
 * the parsing context and allocates the per-partition key and property-helper arrays. Under
 * indexed string pooling it also creates the shared string pools. Partitions are then handled in
 * batches of the context's batch size: each partition gets a fresh key holder and property
 * helpers, a reader task is built over its parser, and each batch's tasks go to batchInvoke
 * together. When vertex labels are loaded, an extra property slot after the configured properties
 * holds them. close releases the key splits and then the base resources.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.Node;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.ElementReaderTask;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.loaders.api.VertexReaderTask;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.LocalIndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigList;

/**
 * Reads vertices from files into key holders and property readers.
 */
public final class VertexReader extends ElementReader {

    /**
     * One key holder per partition, indexed by partition number; VertexTableMerger later reads all
     * of them in array order to assign vertex ids.
     */
    protected BigList[] vertexKeysSplits;
    /**
     * Either 1 when vertex labels are loaded or 0 otherwise; added to the property count so each
     * helper array gets one extra slot for the labels.
     */
    private final int vertexLabelsPropertyOffset;

    VertexReader(TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
        vertexLabelsPropertyOffset = tableLoadingContext.isVertexLabelsLoadingEnabled() ? 1 : 0;
    }

    /**
     * Returns the vertex key lists. Each element in the array is a key list for a given vertex split.
     *
     * @return the vertex key lists
     */
    public BigList[] getVertexKeysSplits() {
        return vertexKeysSplits;
    }

    @Override
    protected void initialize() throws LoaderException {
        tableLoadingContext.initializeParsingContext();
        numPartitions = tableLoadingContext.getNumPartitions();
        // initializeSplits sizes its arrays by numPartitions, so it must run after the assignment
        // above.
        initializeSplits();
    }

    @Override
    protected void initializeSplits() {
        // Slots are replaced one by one in initializeVertexSplit as each partition is reached, so
        // the entries made here are overwritten before reading starts.
        vertexKeysSplits = KeyHolderUtils.createKeyHolderArray(tableConfig.getIdType(), numPartitions);
        propHelpersSplits = new PropReadHelper[numPartitions][];
        initializeIndexedPools();
    }

    @Override
    protected void initializeIndexedPools() {
        // Any strategy other than INDEXED leaves stringPools null, which getGlobalVertexLabelsPool
        // checks before using it.
        if (poolingStrategy == StringPoolingStrategy.INDEXED) {
            stringPools = createStringPools(tableConfig.getProps());
            // The labels pool is keyed by the labels property index, which is only valid when
            // labels loading is enabled.
            addLabelPoolIfNecessary(
                stringPools,
                tableLoadingContext.isVertexLabelsLoadingEnabled(),
                this::getVertexLabelsPropertyIndex
            );
        } else {
            stringPools = null;
        }
    }

    private void initializeVertexSplit(int vertexPartition) throws LoaderException {
        createVertexPropReadHelpers(vertexPartition);
        vertexKeysSplits[vertexPartition] = KeyHolderUtils
                .createKeyHolder(tableConfig.getIdType(), dataStructureFactory);
    }

    @Override
    protected void setLabelPropertyIndex(ElementReaderTask readerTask) {
        // Guarded because getVertexLabelsPropertyIndex asserts that labels loading is enabled.
        if (tableLoadingContext.isVertexLabelsLoadingEnabled()) {
            readerTask.setVertexLabelsPropertyIndex(getVertexLabelsPropertyIndex());
        }
    }

    /**
     * Main functionality for this class - reads vertices from files.
     *
     * @throws LoaderException if the vertex data could not be read
     */
    public void readVertexData() throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ VERTEX DATA [START]");
        long startTime = System.nanoTime();
        initialize();
        // One counter shared by every task of every batch, so it ends up holding the vertex total
        // over all partitions.
        AtomicLong totalVertexCount = new AtomicLong(0L);
        readVertexData(totalVertexCount);
        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "READ VERTEX DATA [DONE]");
    }

    /**
     * Helper function to read file sections into vertex key list splits.
     *
     * @param totalVertexCount Counter for total vertex count, incremented by individual
     *                         reader tasks
     */
    private void readVertexData(AtomicLong totalVertexCount) throws LoaderException {
        final int batchSize = tableLoadingContext.getBatchSize();
        // With numPartitions 10 and batchSize 4, batches start at 0, 4 and 8; the inner loop's
        // numPartitions bound cuts the last batch to partitions 8 and 9.
        for (int batchStart = 0; batchStart < numPartitions; batchStart += batchSize) {
            List<VertexReaderTask> readerTasks = new ArrayList<>(batchSize);
            // The batch is set up in the context before any parser for its partitions is created.
            tableLoadingContext.initializeBatch(batchStart, batchSize);
            int batchEnd = batchStart + batchSize;
            for (int partition = batchStart; partition < batchEnd && partition < numPartitions; partition++) {
                // Must come before the task is built, since the task is handed this partition's
                // key holder and helper array.
                initializeVertexSplit(partition);
                SeparatedParser parser = tableLoadingContext.createSeparatedVertexEdgeParser(partition);
                VertexReaderTask readerTask = new VertexReaderTask(
                    totalVertexCount,
                    vertexKeysSplits[partition],
                    propHelpersSplits[partition],
                    parser,
                    tableLoadingContext,
                    tableConfig.getProps(),
                    loggedMissedKeys
                );

                setLabelPropertyIndex(readerTask);

                readerTasks.add(readerTask);
            }
            // Tasks are only collected for the current batch, so each batch is invoked separately
            // before the next batch's partitions are initialized.
            LoaderUtils.batchInvoke(readerTasks);
        }
    }

    /**
     * Creates the property read helpers of the given vertex split, one for each
     * property plus one for the vertex labels if they are loaded.
     *
     * @param vertexPartition the vertex split to create the helpers for
     */
    private void createVertexPropReadHelpers(
        int vertexPartition
    ) throws LoaderException {
        // With 3 configured properties and labels enabled this is 4, leaving the labels slot at
        // index 3.
        int actualPropCount = numProperties + vertexLabelsPropertyOffset;
        createPropReadHelpers(
            propHelpersSplits,
            stringPools,
            numProperties,
            actualPropCount,
            vertexPartition,
            true
        );

        if (tableLoadingContext.isVertexLabelsLoadingEnabled()) {
            // The labels slot gets its own reader that parses a read-only string set named "Vertex
            // Labels". It uses Node.NO_VERTEX_LABELS and the table's error handling, format, id
            // type and date format.
            PartitionedGetUtils.setupExtraPropReader(
                propHelpersSplits[vertexPartition],
                getVertexLabelsPropertyIndex(),
                PropertyType.RO_STRING_SET,
                "Vertex Labels",
                Node.NO_VERTEX_LABELS,
                tableConfig.getErrorHandling(),
                tableConfig.getFormat(),
                tableConfig.getIdType(),
                tableConfig.createDateFormat(),
                null,
                dataStructureFactory
            );
        }
    }

    /**
     * Gives a LocalIndexedStringPool over the shared labels pool, or null when indexed pooling is
     * off.
     */
    private IndexedStringPool getGlobalVertexLabelsPool() {
        if (stringPools == null) {
            return null;
        } else {
            IndexedStringPool stringPool = stringPools.get(getVertexLabelsPropertyIndex());
            return new LocalIndexedStringPool(stringPool);
        }
    }

    protected int getVertexLabelsPropertyIndex() {
        assert tableLoadingContext.isVertexLabelsLoadingEnabled();
        // numProperties - 1 + offset; with labels enabled this equals numProperties, the slot just
        // after the last configured property (3 properties gives index 3).
        return numProperties - 1 + vertexLabelsPropertyOffset;
    }

    @Override
    public void close() {
        // Closes every key split, then runs the base class close through the MemoryResource
        // wrapper.
        AutoCloseableHelper.closeAll(vertexKeysSplits, new MemoryResource[] {super::close});
    }
}
