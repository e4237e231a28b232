/*
 * Reads a row table, which has no labels, from its partitioned input. readData prepares the
 * parsing context and then handles partitions in batches of the context's batch size. For each
 * partition it creates key storage and property read helpers, builds a parser, and wraps them in a
 * reader task; all tasks of a batch are invoked together before the next batch is set up. Keys and
 * helpers stay in per-partition arrays for the merger to use.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.ElementReaderTask;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.RowReaderTask;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.collections.lists.BigList;

public final class RowReader extends ElementReader {
    /**
     * Holds one key list per partition, indexed like propHelpersSplits. It is null when the table
     * has no keys, and the merger then counts rows from property sizes.
     */
    protected BigList[] keysSplits;

    RowReader(TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
    }

    public BigList[] getKeysSplits() {
        return keysSplits;
    }

    @Override
    protected void initialize() throws LoaderException {
        tableLoadingContext.initializeParsingContext();
        this.numPartitions = tableLoadingContext.getNumPartitions();
        initializeSplits();
    }

    @Override
    protected void initializeSplits() {
        // Only the outer arrays are sized here; initializeSplit fills each slot when its
        // partition's batch is processed.
        this.keysSplits = tableConfig.hasKeys() ? KeyHolderUtils.createKeyHolderArray(tableConfig.getIdType(), numPartitions) : null;
        this.propHelpersSplits = new PropReadHelper[numPartitions][];
        initializeIndexedPools();
    }

    /**
     * Initializes the string pools if needed.
     */
    @Override
    protected void initializeIndexedPools () {
        // With INDEXED pooling, the pools are built once from the property configuration for all
        // partitions; any other strategy leaves them null.
        if (poolingStrategy == StringPoolingStrategy.INDEXED) {
            this.stringPools = createStringPools(tableConfig.getProps());
        } else {
            this.stringPools = null;
        }
    }

    private void initializeSplit(int i) throws LoaderException
    {
        createPropReadHelpers(i);
        if(keysSplits != null) {
            keysSplits[i] = KeyHolderUtils.createKeyHolder(tableConfig.getIdType(), dataStructureFactory);
        }
    }

    @Override
    protected void setLabelPropertyIndex(ElementReaderTask readerTask) {
        // Row tables have no label, so a request for a label property index is an error.
        throw new IllegalStateException("no label support for row tables");
    }

    public void readData() throws LoaderException {
        LoaderUtils.logMemoryConsumption(null, "READ ROW DATA [START]");
        long t = System.nanoTime();

        initialize();
        AtomicLong totalCount = new AtomicLong(0);

        readData(totalCount);

        LoaderUtils.logTimeAndMemoryConsumption(t, System.nanoTime(), null, "READ ROW DATA [DONE]");
    }

    private void readData(AtomicLong totalRowCount) throws LoaderException {
        int batchSize = tableLoadingContext.getBatchSize();
        // For example, 10 partitions with batch size 4 give batches 0–3, 4–7 and 8–9; the
        // numPartitions bound in the inner loop shortens the last batch.
        for (int batchStart = 0; batchStart < numPartitions; batchStart += batchSize) {
            List<RowReaderTask> readerTasks = new ArrayList<>(batchSize);

            // The batch is set up on the context before any parser of that batch is created.
            tableLoadingContext.initializeBatch(batchStart, batchSize);

            int batchEnd = batchStart + batchSize;
            for (int i = batchStart; i < batchEnd && i < numPartitions; i++) {
                initializeSplit(i);

                SeparatedParser parser = tableLoadingContext.createSeparatedVertexEdgeParser(i);

                RowReaderTask readerTask = new RowReaderTask(totalRowCount, keysSplits != null ? keysSplits[i] : null,
                        propHelpersSplits[i], parser, tableLoadingContext, loggedMissedKeys);
                readerTasks.add(readerTask);
            }

            LoaderUtils.batchInvoke(readerTasks);
        }
    }

    private void createPropReadHelpers(int i) throws LoaderException {
        // Every configured property is read, so the actual count equals the configured count.
        final int actualNumProps = numProperties;
        createPropReadHelpers(propHelpersSplits, stringPools, numProperties, actualNumProps, i, true);
    }

    @Override
    public void close() {
        // Releases the key lists and the inherited resources with one helper call.
        AutoCloseableHelper.closeAll(
                keysSplits,
                new MemoryResource[]{super::close}
        );
    }
}
