/*
 * Turns the per-partition output of an EdgeReader into table-wide edge data. The edge count is
 * fixed at construction by summing the sizes of the source key lists, so the reader must have read
 * its data first. setOffsetArray must be called before merge, because element ids and the merger
 * increment come from that array. merge combines the regular properties, then, if edge key mapping
 * is enabled, the key column into a LongArray that edgeTable receives, and finally builds a label
 * property that repeats the table label for every edge. getVertexIds turns key lists into vertex
 * ids appended to one list and closes the key lists afterwards.
 */
package oracle.pgx.loaders.api.heterogeneous;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeLongArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;

public final class EdgeTableMerger extends EntityTableMerger {

    private final PropReadHelper[][] propHelpersSplits;
    private final EdgeReader edgeReader;
    private final long numEdges;

    private boolean isUnsafeArray;
    private LongArray edgeKeyArray;
    private GmStringProperty edgeLabel;
    private LongArray offsetArray;

    public EdgeTableMerger(EdgeReader edgeReader, TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
        this.edgeReader = edgeReader;
        this.propHelpersSplits = edgeReader.getPropHelpersSplits();
        this.numEdges = this.countTotalEdges();
    }

    public long getNumEdges() {
        return this.numEdges;
    }

    public void setOffsetArray(LongArray offsetArray) {
        this.offsetArray = offsetArray;
        // The array type is cached once so the per-element getters only test a boolean.
        this.isUnsafeArray = (offsetArray instanceof UnsafeLongArray);
    }

    public GmEdgeTableWithProperties merge(GmEdgeTable edgeTable,
            GmVertexTableWithProperties source,
            GmVertexTableWithProperties destination)
            throws InterruptedException, LoaderException {

        LoaderUtils.logMemoryConsumption(EntityType.EDGE, "MERGE [START]");
        long startTime = System.nanoTime();

        this.mergeEdgeProperties();
        if (tableLoadingContext.isEdgeKeyMappingEnabled()) {
            AbstractLoader.checkCancelled(origin);
            this.mergeEdgeKeyMapping();
            edgeTable.createEdgeKeyMapping(this.edgeKeyArray);
        }
        AbstractLoader.checkCancelled(origin);
        this.mergeEdgeLabel();
        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.EDGE, "MERGE [DONE]");
        return new GmEdgeTableWithProperties(source, destination, edgeTable, this.properties, this.edgeLabel);
    }

    public void getVertexIds(GmVertexTable vertexTable, IdType vertexIdType, BigList[] keysSplits, BigIntSegmentList ids)
            throws InterruptedException {
        // Each split is appended after what ids already holds; with 100 ids present and a split of
        // 30 keys, ids grows to 130 and positions 100 to 129 are filled in parallel.
        for (BigList keys : keysSplits) {
            AbstractLoader.checkCancelled(origin);
            long numKeysToInsert = keys.size();
            long startOffset = ids.size();
            long endOffset = startOffset + numKeysToInsert;
            ids.resize(endOffset, false);
            Parallel.foreach(new ThreadPool.ForEachLong(numKeysToInsert) {
                @Override
                public void doSegment(long from, long to)
                        throws InterruptedException {
                    for (long i = from; i < to; ++i) {
                        // Each key at position i of the split is looked up in the vertex table and
                        // its id stored at the matching appended position.
                        int id = KeyHolderUtils.getIdFromVertexTable(vertexIdType, vertexTable, keys, i);
                        ids.set(startOffset + i, id);
                    }
                }
            });
        }
        // The key lists are closed once converted, so they cannot be read after this call.
        AutoCloseableHelper.closeAll(keysSplits);
    }

    @Override
    protected long getInitialElementId() {
        assert offsetArray != null;
        // For an unsafe array, ids start at the memory address of element 0 and advance by its
        // increment; otherwise they are plain indices starting at 0 with step 1.
        return isUnsafeArray ? ((UnsafeLongArray) offsetArray).getAddressOf(0) : 0;
    }

    @Override
    protected long getElementId(long index) {
        assert offsetArray != null;
        if (isUnsafeArray) {
            return ((UnsafeLongArray) offsetArray).getValueAt(index);
        } else {
            return offsetArray.get(index);
        }
    }

    @Override
    protected long getPropertyMergerIncrement() {
        assert offsetArray != null;
        return isUnsafeArray ? ((UnsafeLongArray) offsetArray).getIncrement() : 1;
    }

    private void mergeEdgeProperties() throws InterruptedException, LoaderException {
        LOG.debug("Merging edge properties");
        mergeProperties(this.numEdges, this.propHelpersSplits);
    }

    private void mergeEdgeKeyMapping()
            throws LoaderException {
        assert tableLoadingContext.isEdgeKeyMappingEnabled();
        LOG.debug("Merging edge key mapping");
        GmProperty<?> edgeKeyProp = mergeSingleScalarProperty(PropertyType.LONG, this.numEdges,
                this.propHelpersSplits, this.edgeReader.getEdgeKeyPropertyIndex());
        // The column was merged as LONG, so its property is a LongProperty whose backing LongArray
        // is handed to the edge table.
        this.edgeKeyArray = ((LongProperty) edgeKeyProp).getLongArray();
    }

    private void mergeEdgeLabel()
            throws LoaderException {
        assert this.tableLabel != null;
        // Every edge gets the same value, the table label, held once instead of one string per
        // edge.
        this.edgeLabel = new SingleValueStringProperty(this.numEdges, this.tableLabel);
    }

    private long countTotalEdges() {
        long totalEdges = 0;
        for (BigList sourceVertexSplit : this.edgeReader.getSourceVertexSplits()) {
            // Null partition entries are skipped and add nothing to the count.
            if (sourceVertexSplit != null) {
                totalEdges += sourceVertexSplit.size();
            }
        }
        return totalEdges;
    }
}
