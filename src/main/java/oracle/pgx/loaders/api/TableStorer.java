package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;

/**
 * Stores vertex, edge and row tables.
 *
 * A data storer is created from a configuration and is then used to write the vertex, edge, and row tables to the 
 * respective table. Resources are closed when {@link #close} is called.
 */
public interface TableStorer extends AutoCloseable {

    /**
     * Store a vertex table.
     *
     * @param vertexTable source table
     * @param overwrite overwrite existing resources
     * @throws StorerException if the operation was not successful
     */
    void storeVertexTable(GmVertexTableWithProperties vertexTable, boolean overwrite) throws StorerException;

    /**
     * Store an edge table.
     *
     * @param edgeTable source table
     * @param overwrite overwrite existing resources
     * @throws StorerException if the operation was not successful
     */
    void storeEdgeTable(GmEdgeTableWithProperties edgeTable, boolean overwrite) throws StorerException;

    /**
     * Store a row table.
     *
     * @param rowTable source table
     * @param overwrite overwrite existing resources
     * @throws StorerException if the operation was not successful
     */
    void storeRowTable(GmRowTableWithProperties rowTable, boolean overwrite) throws StorerException;

    /**
     * Close the storer and release underlying resources.
     */
    @Override
    void close() throws StorerException;

}
