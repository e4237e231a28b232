/*
 * Contract for loading one table of a heterogeneous graph: vertex and row tables load on their
 * own, while an edge table takes its already loaded source and destination vertex tables.
 */
package oracle.pgx.loaders.api.heterogeneous;

import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;

public interface TableLoader {
    GmVertexTableWithProperties loadVertexTable() throws InterruptedException, LoaderException;
    GmEdgeTableWithProperties loadEdgeTable(GmVertexTableWithProperties source, GmVertexTableWithProperties destination) throws InterruptedException, LoaderException;
    GmRowTableWithProperties loadRowTable() throws InterruptedException, LoaderException;
}
