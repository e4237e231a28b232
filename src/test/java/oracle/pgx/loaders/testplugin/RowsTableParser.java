/*
 * Reads one partition of a row-table config. The constructor picks that partition's half of the
 * rows, and each prepare call only checks the failing flag, so a failing table throws before any
 * element is read. Vertices and edges reuse the graph parser's row converters, while plain rows
 * are converted here.
 */
package oracle.pgx.loaders.testplugin;

import java.util.Iterator;

import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;

/**
 * Reads one partition of a {@link RowsTableConfig} as vertices, edges or rows, whichever the
 * loader prepares.
 */
public class RowsTableParser implements SeparatedParser {

  private final RowsTableConfig config;

  private Iterator<Object[]> rows;

  public RowsTableParser(RowsTableParsingContext context, Integer partition) {
    this.config = context.getTableConfig();
    // Rows are chosen at construction rather than in a prepare call because one iterator serves
    // whichever of vertices, edges or rows the loader asks for.
    this.rows = RowsGraphConfig.half(config.rows, partition).iterator();
  }

  @Override
  public void prepareVertexLoading() throws LoaderException {
    failIfAsked();
  }

  @Override
  public void prepareEdgeLoading() throws LoaderException {
    failIfAsked();
  }

  @Override
  public void prepareRowLoading() throws LoaderException {
    failIfAsked();
  }

  private void failIfAsked() throws LoaderException {
    if (config.failing) {
      throw new LoaderException("cannot read " + config.getName());
    }
  }

  @Override
  public boolean hasMoreElements() {
    return rows.hasNext();
  }

  @Override
  public void parseHeader() {
  }

  @Override
  public LoaderVertex getNextVertex() {
    return RowsSeparatedParser.toVertex(rows.next(), config.numProperties());
  }

  @Override
  public LoaderEdge getNextEdge() {
    return RowsSeparatedParser.toEdge(rows.next(), config.numProperties());
  }

  @Override
  public LoaderRow getNextRow() {
    // Column 0 is the key, which is null in tables without keys, and column i holds property i-1.
    // For example, {"k7", 3, "x"} gives key k7, count 3 and note x.
    Object[] row = rows.next();
    LoaderRow loaderRow = new LoaderRow(config.numProperties());
    loaderRow.setKey(row[0]);
    for (int i = 1; i < row.length; i++) {
      loaderRow.setProperty(i - 1, row[i]);
    }
    return loaderRow;
  }

  @Override
  public void close() {
  }
}
