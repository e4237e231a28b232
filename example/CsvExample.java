/*
 * Loads a small graph from two comma-separated files and prints each vertex with its properties
 * and outgoing edges. The parsing context declares one vertex partition and one edge partition.
 * The parser opens the file for the current phase, skips its header and hands each line over as a
 * vertex or an edge, with property values set by position. The parser's reader, current line and
 * line number are shared between its methods, so they need the order prepare, parseHeader, then
 * hasMoreElements before each getNextVertex or getNextEdge.
 */
import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.GraphParsingContext;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;

/**
 * Example: the caller's part of a format plug-in (a parsing context and a parser for two small
 * CSV files), and a load of those files through the library.
 */
public class CsvExample {

  /** One partition for the vertex file, one for the edge file. */
  static class CsvContext extends GraphParsingContext<GraphConfig> {
    /**
     * Directory both CSV files are resolved against; parsers reach it through their context.
     */
    final Path dir;

    CsvContext(GraphConfig config, Path dir) {
      super(config);
      this.dir = dir;
    }

    @Override
    public void initialize(FilterContext filterContext) {
    }

    @Override
    public int getNumVertexPartitions() {
      return 1;
    }

    @Override
    public int getNumEdgePartitions() {
      return 1;
    }

    @Override
    public void initializeVertexBatch(int batchStart, int batchSize) {
    }

    @Override
    public void initializeEdgeBatch(int batchStart, int batchSize) {
    }
  }

  /** Hands each line over as text; the library parses the values into the property types. */
  static class CsvParser implements SeparatedParser {
    final CsvContext context;
    BufferedReader reader;
    /**
     * Current line, set by hasMoreElements and read by getNextVertex or getNextEdge.
     */
    String line;
    long lineNumber;

    /**
     * The partition number is not kept, so every parser reads both files in full.
     */
    CsvParser(CsvContext context, Integer partition) {
      this.context = context;
    }

    @Override
    public void prepareVertexLoading() {
      open("vertices.csv");
    }

    @Override
    public void prepareEdgeLoading() {
      open("edges.csv");
    }

    private void open(String file) {
      try {
        reader = Files.newBufferedReader(context.dir.resolve(file));
      } catch (Exception e) {
        // I/O failures become unchecked because the prepare methods declare no checked exception.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void parseHeader() throws Exception {
      reader.readLine();
      lineNumber = 1;
    }

    @Override
    public boolean hasMoreElements() throws Exception {
      line = reader.readLine();
      // Counts the line just read; at end of input it also advances, but no element is built from
      // that line.
      lineNumber++;
      return line != null;
    }

    @Override
    public LoaderVertex getNextVertex() {
      // Plain comma split with no quoting: "1,Alice,30" gives key 1, property 0 "Alice" and
      // property 1 "30". The indices follow the order of the vertex property list in main.
      String[] fields = line.split(",");
      LoaderVertex vertex = new LoaderVertex(2);
      vertex.setLineNumber(lineNumber);
      vertex.setVertexKey(Long.parseLong(fields[0]));
      vertex.setProperty(0, fields[1]);
      vertex.setProperty(1, fields[2]);
      return vertex;
    }

    @Override
    public LoaderEdge getNextEdge() {
      // "1,2,7" gives an edge from key 1 to key 2 with property 0 (since) set to "7".
      String[] fields = line.split(",");
      LoaderEdge edge = new LoaderEdge(1);
      edge.setLineNumber(lineNumber);
      edge.setSourceVertex(Long.parseLong(fields[0]));
      edge.setDestinationVertex(Long.parseLong(fields[1]));
      edge.setProperty(0, fields[2]);
      return edge;
    }

    @Override
    public LoaderRow getNextRow() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void prepareRowLoading() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {
      reader.close();
    }
  }

  public static void main(String[] args) throws Exception {
    // Without an argument, the files are read from the directory "example" relative to the working
    // directory.
    Path dir = Path.of(args.length > 0 ? args[0] : "example");
    // The order of each property list fixes the indices the parser sets.
    GraphConfig config = new GraphConfig().setName("example").setFormat(Format.CSV).setVertexIdType(IdType.LONG)
        .setVertexProps(List.of(new GraphPropertyConfig("name", PropertyType.STRING),
            new GraphPropertyConfig("age", PropertyType.INTEGER)))
        .setEdgeProps(List.of(new GraphPropertyConfig("since", PropertyType.INTEGER)));

    // CsvParser::new matches the constructor (context, partition) and serves as the parser
    // factory.
    GraphLoadingContext<CsvContext> loadingContext = new GraphLoadingContext<>(TaskContext.DEFAULT_TASK_CONTEXT,
        List.of(), new CsvContext(config, dir), CsvParser::new);
    GmGraphWithProperties loaded;
    // The try block closes the loader even when loading fails.
    try (PgxLoader loader = new PgxLoader(loadingContext)) {
      loaded = loader.loadGraphAndProperties();
    }

    GmGraph graph = loaded.getGraph();
    System.out.println(graph.numVertices() + " vertices, " + graph.numEdges() + " edges");
    // Vertices are dense indices from 0 to numVertices-1, and getVertexKey maps each one back to
    // its key from the file.
    for (int v = 0; v < graph.numVertices(); v++) {
      System.out.println("vertex " + graph.getVertexKey(v) + ": name=" + loaded.getVertexPropertiesWithNames().get("name").GET(v)
          + " age=" + loaded.getVertexPropertiesWithNames().get("age").GET(v));
      // The outgoing edges of v occupy indices getBegin(v) up to getBegin(v+1), and e also indexes
      // the edge properties; if getBegin(0)=0 and getBegin(1)=2, vertex 0 has edges 0 and 1.
      for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
        // getDestination returns a vertex index, so it is mapped to its key for printing.
        System.out.println("  edge " + graph.getVertexKey(v) + " -> " + graph.getVertexKey(graph.getDestination(e))
            + ": since=" + loaded.getEdgePropertiesWithNames().get("since").GET(e));
      }
    }
  }
}
