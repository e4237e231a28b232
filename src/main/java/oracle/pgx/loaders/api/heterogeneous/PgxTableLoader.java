/*
 * Loads one table of a heterogeneous graph in two stages: a reader parses the partitioned input
 * into per-partition keys and property helpers, and a merger turns them into a runtime table with
 * its properties. Vertex and row tables first fill a key mapping builder from the read keys and
 * then merge into a fresh table. Edge tables also gather each edge's endpoint vertex ids using the
 * given vertex tables' key mappings. They build a CSR structure from those ids and merge
 * properties with its offsets. Readers, the vertex and row mergers, and the CSR builder are closed
 * by try-with-resources after the result is produced.
 */
package oracle.pgx.loaders.api.heterogeneous;

import oracle.pgx.common.types.IdType;
import oracle.pgx.loaders.api.CsrBuilder;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PgxTableLoader implements TableLoader {

    private static final Logger LOG = LoggerFactory.getLogger(TableLoader.class);

    private TableLoadingContext loadingContext;

    public PgxTableLoader(TableLoadingContext loadingContext) {
        this.loadingContext = loadingContext;
    }

    @Override
    public GmVertexTableWithProperties loadVertexTable() throws InterruptedException, LoaderException {
        // The reader stays open until the merge ends because the merger works on the helpers the
        // reader holds.
        try (
                VertexReader reader = new VertexReader(loadingContext);
        ) {
            reader.readVertexData();

            try (
                    VertexTableMerger merger = new VertexTableMerger(reader, loadingContext)
            ) {
                merger.fillVertexKeyMappingBuilder();
                GmVertexTable vertexTable = new GmVertexTable(loadingContext.getDataStructureFactory());
                return merger.merge(vertexTable);
            }
        }
    }

    @Override
    public GmRowTableWithProperties loadRowTable() throws InterruptedException, LoaderException {
        try (
                RowReader reader = new RowReader(loadingContext);
        ) {
            reader.readData();

            try (
                    RowTableMerger merger = new RowTableMerger(reader, loadingContext)
            ) {
                // This must come before merge, which installs the builder as the row key mapping
                // and reads the row ids recorded here.
                merger.fillRowKeyMappingBuilder();
                GmRowTable rowTable = new GmRowTable(loadingContext.getDataStructureFactory());
                return merger.merge(rowTable);
            }
        }
    }

    @Override
    public GmEdgeTableWithProperties loadEdgeTable(GmVertexTableWithProperties source, GmVertexTableWithProperties destination)
            throws InterruptedException, LoaderException {
        try (
                EdgeReader reader = new EdgeReader(loadingContext);
        ) {
            // The key mappings of both vertex tables are passed to the reader, so both tables must
            // already be loaded.
            reader.readEdgeData(source.getVertexTable().getVertexKeyMapping(), destination.getVertexTable().getVertexKeyMapping());

            DataStructureFactory dataStructureFactory = loadingContext.getDataStructureFactory();
            EdgeTableMerger merger = new EdgeTableMerger(reader, loadingContext);


            BigIntSegmentList sources = new BigIntSegmentList(dataStructureFactory);
            BigIntSegmentList destinations = new BigIntSegmentList(dataStructureFactory);

            GmVertexTable sourceVertexTable = source.getVertexTable();
            GmVertexTable destinationVertexTable = destination.getVertexTable();

            IdType sourceVertexIdType = loadingContext.getTableConfig().getSourceVertexIdType();
            IdType destinationVertexIdType = loadingContext.getTableConfig().getDestinationVertexIdType();

            // Fills sources and destinations with each edge's endpoint vertex ids, partition by
            // partition, using each side's configured id type.
            merger.getVertexIds(sourceVertexTable, sourceVertexIdType, reader.getSourceVertexSplits(), sources);
            merger.getVertexIds(destinationVertexTable, destinationVertexIdType, reader.getDestinationVertexSplits(), destinations);

            // Only the source table's vertex count is passed to the CSR builder; the destination
            // table's count is not used here.
            int numVertices = sourceVertexTable.numVertices();
            long numEdges = merger.getNumEdges();

            GmEdgeTable edgeTable = new GmEdgeTable(dataStructureFactory, sourceVertexTable, destinationVertexTable);

            try(
                    CsrBuilder csrBuilder = new CsrBuilder(dataStructureFactory, sources, destinations, numVertices, numEdges);
            ) {
                csrBuilder.build(loadingContext.getTaskContext(), loadingContext.getListeners());
                // The offset array is set before merge, so the merger already has it when it
                // copies edge properties.
                merger.setOffsetArray(csrBuilder.getOffsetArray());

                GmEdgeTableWithProperties result = merger.merge(edgeTable, source, destination);
                // The builder's begin and vertex-index arrays are installed inside its try block,
                // after properties are merged and before the builder is closed.
                edgeTable.overrideGraphData(csrBuilder.getBegin(), csrBuilder.getVertexIndex());
                return result;
            }
        }
    }
}
