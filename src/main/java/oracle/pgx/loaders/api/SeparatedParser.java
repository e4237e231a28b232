/*
 * Extends Parser with pull methods for vertices, edges and table rows. The matching prepare call
 * precedes the pulls, as RowReaderTask calls prepareRowLoading before getNextRow, and that task
 * skips null rows.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

/**
 * A special parser interface for parsers of separated files, e.g. CSV-like
 * files.
 */
public interface SeparatedParser extends Parser {

  LoaderVertex getNextVertex() throws Exception;

  LoaderEdge getNextEdge() throws Exception;

  LoaderRow getNextRow() throws Exception;

  void prepareVertexLoading() throws LoaderException;

  void prepareEdgeLoading() throws LoaderException;

  void prepareRowLoading() throws LoaderException;
}
