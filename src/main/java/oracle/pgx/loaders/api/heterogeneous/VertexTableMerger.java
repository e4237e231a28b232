/*
 * Combines the vertex partitions read by a VertexReader into one vertex table.
 * fillVertexKeyMappingBuilder must run first. It feeds every key of every split into the
 * key-mapping builder, records each returned id in vertexIds in read order, and then closes the
 * splits. merge takes the builder's key count as the vertex count and merges the per-partition
 * property helpers. It then gives every vertex the same label set and installs the mapping and
 * count into the given table.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.Collections;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Merger of vertex-specific heterogeneous parts
 */
public final class VertexTableMerger extends EntityTableMerger implements AutoCloseable {

    private final VertexKeyMappingBuilder vertexKeyMappingBuilder;
    private final PropReadHelper[][] propHelpersSplits;
    /**
     * Position i holds the id assigned to the i-th key read, counting through the splits in array
     * order; getElementId looks ids up by this position.
     */
    private final BigIntSegmentList vertexIds;
    private final boolean hasVertexProperties;
    private final VertexReader vertexReader;
    private int numVertices;
    protected GmSetProperty<String> vertexLabels;

    public VertexTableMerger(VertexReader vertexReader, TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext);
        this.vertexReader = vertexReader;
        // The reader's helper array is captured here, so the merger has to be built after the
        // reader has initialized its splits.
        propHelpersSplits = vertexReader.getPropHelpersSplits();
        vertexKeyMappingBuilder = VertexKeyMappingBuilder
                .createVertexKeyMappingBuilder(dataStructureFactory, tableConfig.getIdType());
        // With no configured properties, mergeVertexProperties skips the property merge entirely.
        hasVertexProperties = tableConfig.numProperties() > 0;
        vertexIds = new BigIntSegmentList(dataStructureFactory);
    }

    public VertexKeyMappingBuilder getVertexKeyMappingBuilder() { return vertexKeyMappingBuilder;}

    public int getNumVertices() {
        return vertexKeyMappingBuilder.getKeyCount();
    }

    @Override
    public void close() {
        AutoCloseableHelper.closeAll(vertexIds, vertexKeyMappingBuilder);
    }

    public GmVertexTableWithProperties merge(GmVertexTable vertexTable) throws InterruptedException, LoaderException {
        LoaderUtils.logMemoryConsumption(EntityType.VERTEX, "MERGE [START]");
        long startTime = System.nanoTime();

        AbstractLoader.checkCancelled(origin);
        // The count is taken from the builder, so it reflects the keys added by
        // fillVertexKeyMappingBuilder.
        numVertices = vertexKeyMappingBuilder.getKeyCount();

        AbstractLoader.checkCancelled(origin);
        mergeVertexProperties();

        AbstractLoader.checkCancelled(origin);
        mergeVertexLabels();

        // vertexIds are released only after the property merge, which reads them through
        // getElementId.
        AutoCloseableHelper.closeAll(vertexIds);

        vertexTable.overrideVertexKeyMapping(vertexKeyMappingBuilder);
        vertexTable.overrideNumVertices(numVertices);

        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.VERTEX, "MERGE [DONE]");

        return new GmVertexTableWithProperties(vertexTable, properties, vertexLabels);
    }

    @Override
    protected long getInitialElementId() {
        return 0L;
    }

    @Override
    protected long getElementId(long index) {
        return vertexIds.get(index);
    }

    @Override
    protected long getPropertyMergerIncrement() {
        return 1L;
    }

    /**
     * Walks splits and keys in order, so ids in vertexIds line up with the order in which property
     * values were read.
     */
    public void fillVertexKeyMappingBuilder() throws InterruptedException {
        for (BigList keys : vertexReader.getVertexKeysSplits()) {
            AbstractLoader.checkCancelled(origin);
            for (long i = 0L; i < keys.size(); i++) {
                // The builder returns the id it assigned to the key at position i; that id is what
                // gets recorded.
                int id = KeyHolderUtils.addKeyToBuilder(tableConfig.getIdType(), vertexKeyMappingBuilder, keys, i);
                if (vertexIds != null) {
                    vertexIds.add(id);
                }
            }
        }
        // The splits are closed once all keys are copied into the builder; the reader's key lists
        // must not be used afterwards.
        AutoCloseableHelper.closeAll(vertexReader.getVertexKeysSplits());
    }

    private void mergeVertexProperties() throws InterruptedException, LoaderException {
        if (hasVertexProperties) {
            LOG.debug("Merging vertex properties");
            mergeProperties(numVertices, propHelpersSplits);
        }
    }

    private void mergeVertexLabels() throws LoaderException {
        assert tableLabel != null;
        // Every one of the numVertices vertices gets the same single label, the table's label.
        vertexLabels = new SingleValueStringSetProperty(numVertices, Collections.singleton(tableLabel));
    }
}
