package oracle.pgx.loaders.testplugin;

import java.util.Collection;
import java.util.Iterator;

import oracle.pgx.loaders.api.CombinedVertexEdgeParser;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;

/**
 * Reads one partition of a {@link RowsGraphConfig}: separately (vertices, then edges) or, for the
 * combined format, as one stream of that partition's edges followed by its vertices, so that
 * some vertices are first seen as edge endpoints.
 */
public class RowsSeparatedParser implements SeparatedParser, CombinedVertexEdgeParser {

  private final RowsGraphConfig config;

  private final int partition;

  private Iterator<Object[]> rows;

  private boolean readingEdges;

  private long lineNumber;

  /**
   * The partition is unboxed, so a null index throws.
   */
  public RowsSeparatedParser(RowsParsingContext context, Integer partition) {
    this.config = context.getGraphConfig();
    this.partition = partition;
  }

  @Override
  public void prepareVertexLoading() {
    rows = RowsGraphConfig.half(config.vertexRows, partition).iterator();
  }

  @Override
  public void prepareEdgeLoading() {
    rows = RowsGraphConfig.half(config.edgeRows, partition).iterator();
    readingEdges = true;
  }

  @Override
  public void prepareLoading() {
    // The combined stream starts with edges, so endpoints appear before their own vertex rows.
    prepareEdgeLoading();
  }

  @Override
  public void prepareRowLoading() {
    // This format has no row tables.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasMoreElements() {
    // Switches to vertices only once: readingEdges is cleared, so once the vertices run out this
    // returns false. In the separated format the edges simply end.
    if (!rows.hasNext() && readingEdges && !config.getFormat().hasVerticesAndEdgesSeparatedFormat()) {
      // the combined stream goes on with the vertices of this partition
      prepareVertexLoading();
      readingEdges = false;
    }
    return rows.hasNext();
  }

  @Override
  public void parseHeader() {
  }

  @Override
  public LoaderElement getNextElement() {
    return readingEdges ? getNextEdge() : getNextVertex();
  }

  @Override
  public LoaderVertex getNextVertex() {
    LoaderVertex vertex = toVertex(rows.next(), config.numNodeProperties());
    // Line numbers start at 1 and keep counting across both passes of this parser; they are never
    // reset.
    vertex.setLineNumber(++lineNumber);
    return vertex;
  }

  /** A vertex row {key, labels, props...} as the element a plug-in hands over. */
  static LoaderVertex toVertex(Object[] row, int numProperties) {
    LoaderVertex vertex = new LoaderVertex(numProperties);
    vertex.setVertexKey(row[0]);
    // Labels are either a collection, each element added, or any other value, null included, added
    // as a single label.
    if (row[1] instanceof Collection) {
      ((Collection<?>) row[1]).forEach(vertex::addLabel);
    } else {
      vertex.addLabel(row[1]);
    }
    for (int i = 2; i < row.length; i++) {
      // Properties start at column 2: {key, labels, p0, p1} sets properties 0 and 1.
      vertex.setProperty(i - 2, row[i]);
    }
    return vertex;
  }

  @Override
  public LoaderEdge getNextEdge() {
    LoaderEdge edge = toEdge(rows.next(), config.numEdgeProperties());
    edge.setLineNumber(++lineNumber);
    return edge;
  }

  /** An edge row {edge key, source key, destination key, label, props...} as a plug-in's element. */
  static LoaderEdge toEdge(Object[] row, int numProperties) {
    LoaderEdge edge = new LoaderEdge(numProperties);
    // The edge key must be a Long and the label a String, or the casts throw.
    edge.setEdgeKey((Long) row[0]);
    edge.setSourceVertex(row[1]);
    edge.setDestinationVertex(row[2]);
    edge.setEdgeLabel((String) row[3]);
    for (int i = 4; i < row.length; i++) {
      // Properties start at column 4, after key, source, destination and label.
      edge.setProperty(i - 4, row[i]);
    }
    return edge;
  }

  @Override
  public LoaderRow getNextRow() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
  }
}
