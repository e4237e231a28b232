/*
 * Turns a row reader's output into a row table with its properties. fillRowKeyMappingBuilder must
 * run before merge: it feeds every key into the builder in partition order and records the id
 * returned for each. merge then copies properties so that the k-th value read overall lands on the
 * k-th recorded id, or on row k when the table has no keys. It installs either the built key
 * mapping or an identity mapping over the row count. The row count is fixed at construction, from
 * key list sizes when keys exist and otherwise from property sizes.
 */
package oracle.pgx.loaders.api.heterogeneous;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.keymapping.IdentityKeyMapping;
import oracle.pgx.runtime.keymapping.KeyMappingBuilder;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public final class RowTableMerger extends EntityTableMerger implements AutoCloseable {

    private final KeyMappingBuilder keyMappingBuilder;

    private final PropReadHelper[][] propHelpersSplits;

    private final boolean hasKeys;

    /**
     * Created only when there are both keys and properties. Index k holds the row id returned for
     * the k-th key read.
     */
    private final BigLongSegmentList rowIds;

    private final boolean hasProperties;

    private final RowReader reader;

    /**
     * Counted from the reader in the constructor, so reading must be finished before this merger
     * is built.
     */
    private long numRows;

    public RowTableMerger(RowReader reader, TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
        this.reader = reader;
        this.propHelpersSplits = reader.getPropHelpersSplits();

        IdType idType = tableConfig.getIdType();
        hasKeys = tableConfig.hasKeys();
        this.keyMappingBuilder = hasKeys ? KeyMappingBuilder.createKeyMappingBuilder(dataStructureFactory, idType) : null;

        this.hasProperties = tableConfig.numProperties() > 0;
        this.rowIds = hasProperties && hasKeys ? new BigLongSegmentList(dataStructureFactory) : null;

        this.numRows = countTotalRows();
    }


    @Override
    public void close() {
        AutoCloseableHelper.closeAll(
                rowIds,
                keyMappingBuilder
        );
    }

    public GmRowTableWithProperties merge(GmRowTable rowTable) throws InterruptedException, LoaderException {
        LoaderUtils.logMemoryConsumption(EntityType.ROW, "MERGE [START]");
        long startTime = System.nanoTime();

        // The builder's key count should equal the rows counted at construction; this is checked
        // only when assertions are enabled.
        if (keyMappingBuilder != null) {
            AbstractLoader.checkCancelled(origin);
            long actualNumRows = keyMappingBuilder.getKeyCount();
            assert (actualNumRows == numRows);
        }

        AbstractLoader.checkCancelled(origin);
        mergeRowProperties();

        // We no longer need the rowIds (they are only used to sort properties)
        AutoCloseableHelper.closeAll(rowIds);

        if (keyMappingBuilder != null) {
            rowTable.overrideRowKeyMapping(keyMappingBuilder);
        } else {
            // Without keys, rows are the positions 0 to numRows-1, each mapped to itself.
            rowTable.overrideRowKeyMapping(new IdentityKeyMapping(numRows));
        }
        rowTable.overrideNumRows(numRows);

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.ROW, "MERGE [DONE]");

        return new GmRowTableWithProperties(rowTable, properties);
    }

    @Override
    protected long getInitialElementId() {
        return 0;
    }

    @Override
    protected long getElementId(long index) {
        // With keys, index k is looked up in rowIds, so fillRowKeyMappingBuilder must have run;
        // without keys the index is the row id.
        return hasKeys ? rowIds.get(index) : index;
    }

    @Override
    protected long getPropertyMergerIncrement() {
        return 1;
    }

    /**
     * Returns at once when the table has no keys, which leaves the builder and rowIds unused.
     */
    public void fillRowKeyMappingBuilder() throws InterruptedException {
        BigList[] keySplits = reader.getKeysSplits();
        if(keySplits == null) {
            return;
        }
        for (BigList keys: keySplits) {
            AbstractLoader.checkCancelled(origin);
            for (long i = 0; i < keys.size(); ++i) {
                // Keys are added in the same partition and position order that mergeProperty later
                // walks, so rowIds lines up with its running index.
                long id = KeyHolderUtils.addKeyToBuilder(tableConfig.getIdType(), keyMappingBuilder, keys, i);
                if (rowIds != null) {
                    rowIds.add(id);
                }
            }
        }

        // The key lists are released once copied; from here on merge needs only the builder and
        // rowIds.
        AutoCloseableHelper.closeAll(reader.getKeysSplits());
    }

    private void mergeRowProperties() throws InterruptedException, LoaderException {
        // Tables without configured properties skip the merge, which leaves the properties map
        // empty.
        if (hasProperties) {
            LOG.debug("Merging row properties");
            mergeProperties(numRows, propHelpersSplits);
        }
    }

    private long countTotalRows() {
        long count = 0;
        BigList[] keySplits = reader.getKeysSplits();
        if (keySplits != null) {
            // all ids are given by the key mapping
            for (BigList keySplit : keySplits) {
                count += keySplit.size();
            }
        } else {
            // we do not have any keys, so the rows are determined by the property size
            PropReadHelper[][] propHelpersSplits = reader.getPropHelpersSplits();
            if (propHelpersSplits != null) {
                for (PropReadHelper[] propHelper : propHelpersSplits) {
                    count += countRowsInPartitionFromProperties(propHelper);
                }
            }
        }
        return count;
    }

    /**
     * All helpers of a partition read the same rows, so they must report one size, and that size
     * is the partition's row count. For example, sizes 5, 5 and 5 give 5, while 5 and 4 throw
     * IllegalStateException. A null or empty helper array counts as zero rows.
     */
    private long countRowsInPartitionFromProperties(PropReadHelper[] propReadHelpers) {
        if (propReadHelpers == null) {
            return 0;
        }
        int numReadHelpers = propReadHelpers.length;
        if (numReadHelpers == 0) {
            return 0;
        }
        long numRows = -1;
        for (int j = 0; j < numReadHelpers; j++) {
            long currNumRows = propReadHelpers[j].size();
            if (numRows == -1) {
                numRows = currNumRows;
            } else if (numRows != currNumRows) {
                throw new IllegalStateException(ErrorMessages.getMessage(
                        "LOADER_INCONSISTENT_STATE_PROPERTY_SIZE_MISMATCH",
                        numRows,
                        currNumRows));
            }
        }
        return numRows;
    }
}
