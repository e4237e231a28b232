package oracle.pgx.loaders.testplugin;

import java.util.Collection;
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
    Object[] row = rows.next();
    LoaderVertex vertex = new LoaderVertex(config.numProperties());
    vertex.setVertexKey(row[0]);
    if (row[1] instanceof Collection) {
      ((Collection<?>) row[1]).forEach(vertex::addLabel);
    }
    for (int i = 2; i < row.length; i++) {
      vertex.setProperty(i - 2, row[i]);
    }
    return vertex;
  }

  @Override
  public LoaderEdge getNextEdge() {
    Object[] row = rows.next();
    LoaderEdge edge = new LoaderEdge(config.numProperties());
    edge.setEdgeKey((Long) row[0]);
    edge.setSourceVertex(row[1]);
    edge.setDestinationVertex(row[2]);
    edge.setEdgeLabel((String) row[3]);
    for (int i = 4; i < row.length; i++) {
      edge.setProperty(i - 4, row[i]);
    }
    return edge;
  }

  @Override
  public LoaderRow getNextRow() {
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
