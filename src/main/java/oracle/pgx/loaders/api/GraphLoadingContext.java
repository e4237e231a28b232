/*
 * Holds the state for a partitioned graph load. The graph config comes from the parsing context,
 * and a filter context is built from that config when none is supplied. Partition counts stay zero
 * until initializeParsingContext runs, so it must come before the partition and batch-size
 * getters. After that, batches are set up through the initialize*Batch methods and parsers are
 * made per partition by the supplied constructor function. The feature checks and the data source
 * version are read from the graph config.
 */
package oracle.pgx.loaders.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.vfs.VirtualFile;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Context with the necessary information for loading a graph
 */
public final class GraphLoadingContext<ParserContext extends GraphParsingContext> extends AbstractLoadingContext {
  /**
   * Takes the parsing context and a partition index; one function serves both parser factories, so
   * it must build the kind of parser the caller asks for.
   */
  private final BiFunction<? super ParserContext, Integer, Parser> parserConstructor;
  private final ParserContext parsingContext;
  private final GraphConfig graphConfig;
  private final FilterContext filterContext;
  /**
   * Zero until initializeParsingContext copies the counts from the parsing context.
   */
  private int numVertexPartitions;
  private int numEdgePartitions;

  public GraphLoadingContext(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      ParserContext parsingContext,
      BiFunction<? super ParserContext, Integer, Parser> parserConstructor) {
    // A null filter context makes the full constructor build a default one from the graph config.
    this(origin, listeners, parsingContext, null, parserConstructor);
  }

  public GraphLoadingContext(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      ParserContext parsingContext,
      FilterContext filterContext,
      BiFunction<? super ParserContext, Integer, Parser> parserConstructor) {
    super(origin, listeners);
    this.parsingContext = parsingContext;
    this.graphConfig = parsingContext.getGraphConfig();
    this.parserConstructor = parserConstructor;

    if (filterContext == null) {
      // Uses dataStructureFactory from the superclass, which the super call has already run for.
      this.filterContext = new FilterContext(dataStructureFactory, graphConfig);
    } else {
      this.filterContext = filterContext;
    }
  }

  @Override
  public boolean isEdgeKeyMappingEnabled() {
    return graphConfig.isLoadEdgeKeys();
  }

  @Override
  public boolean isEdgeLabelLoadingEnabled() {
    return graphConfig.getLoading().loadEdgeLabel();
  }

  @Override
  public boolean isVertexLabelsLoadingEnabled() {
    return graphConfig.getLoading().loadVertexLabels();
  }

  @Override
  public boolean isVertexPropertyAsLabelLoadingEnabled() {
    // Enabled when the configured property name is neither null nor empty.
    return StringUtils.isNotEmpty(graphConfig.getLoading().getUseVertexPropertyValueAsLabel());
  }

  @Override
  public boolean isDeferVertexMergingEnabled() {
    // Deferred merging is enabled only when the missing-vertex policy is CREATE_VERTEX.
    return graphConfig.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX;
  }

  public void initializeParsingContext() throws LoaderException {
    this.parsingContext.initialize(filterContext);
    // Counts are read after the parsing context is initialized and are cached; the getters below
    // return these cached values.
    this.numVertexPartitions = parsingContext.getNumVertexPartitions();
    this.numEdgePartitions = parsingContext.getNumEdgePartitions();
  }

  public void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException {
    this.parsingContext.initializeVertexBatch(batchStart, batchSize);
  }

  public void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException {
    this.parsingContext.initializeEdgeBatch(batchStart, batchSize);
  }

  public SeparatedParser createSeparatedVertexEdgeParser(int partition) {
    // Unchecked cast: if the constructor returns a different parser type, a ClassCastException
    // follows.
    return (SeparatedParser) parserConstructor.apply(parsingContext, partition);
  }

  public CombinedVertexEdgeParser createCombinedVertexEdgeParser(int partition) {
    return (CombinedVertexEdgeParser) parserConstructor.apply(parsingContext, partition);
  }

  @Override
  public String getDataSourceVersion() throws LoaderException {
    // For file configs the version is the last-modified time of the first vertex file; any other
    // config gets a nanoTime value that differs from call to call.
    if (graphConfig.isFileFormat() && graphConfig instanceof AbstractFileGraphConfig) {
      try {
        return String.valueOf(getLastModifiedTimestamp((AbstractFileGraphConfig) graphConfig));
      } catch (IOException e) {
        throw new LoaderException(e);
      }
    } else {
      return String.valueOf(System.nanoTime());
    }
  }

  @Override
  public GraphErrorHandlingConfig getErrorHandlingConfig() {
    return graphConfig.getErrorHandling();
  }

  @Override
  public String getPropertyValueDelimiter() {
    return graphConfig.getLoading().getPropertyValueDelimiter();
  }

  public GraphLoadingConfig getLoadingConfig() {
    return graphConfig.getLoading();
  }

  protected static long getLastModifiedTimestamp(AbstractFileGraphConfig graphConfig) throws IOException {
    Map<String, String> attributes = graphConfig.getAttributes();
    // Only the first vertex URI is checked; an empty URI list makes get(0) throw.
    VirtualFile file = VirtualFileManager.getInstance().find(graphConfig.getVertexUris().get(0), attributes);
    return file.getLastModifiedTimestamp();
  }

  public int getNumVertexPartitions() {
    return numVertexPartitions;
  }

  public int getNumEdgePartitions() {
    return numEdgePartitions;
  }

  @Override
  public boolean shouldSkipVertices() {
    return graphConfig.skipVertexLoading();
  }

  @Override
  public boolean shouldSkipEdges() {
    return graphConfig.skipEdgeLoading();
  }

  public int getVertexBatchSize() {
    // For PG format the batch is capped by the connection limit, for example parallelism 8 with 4
    // connections gives 4. Otherwise it is capped by the partition count, for example 8 with 3
    // partitions gives 3, and it is 0 before initializeParsingContext.
    if (graphConfig.getFormat() == Format.PG) {
      return Math.min(parallelism, ((AbstractPgGraphConfig) graphConfig).getMaxNumConnections());
    }
    return Math.min(parallelism, numVertexPartitions);
  }

  public int getEdgeBatchSize() {
    if (graphConfig.getFormat() == Format.PG) {
      return Math.min(parallelism, ((AbstractPgGraphConfig) graphConfig).getMaxNumConnections());
    }
    return Math.min(parallelism, numEdgePartitions);
  }

  public GraphConfig getGraphConfig() {
    return graphConfig;
  }

  public FilterContext getFilterContext() {
    return filterContext;
  }
}
