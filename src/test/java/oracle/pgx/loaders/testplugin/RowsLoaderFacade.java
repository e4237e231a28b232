/*
 * Builds loaders for in-memory row configs. Each load gets a fresh RowsParsingContext, and a
 * PgxLoader is given a parser factory that takes that context and a partition index. Stores go to
 * a RecordingStorer, so nothing is written. The nested Combined subclass changes only the reported
 * format, which makes the same parser read each partition as one combined stream.
 */
package oracle.pgx.loaders.testplugin;

import java.util.List;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Test facade for {@link RowsGraphConfig}s in the separated (CSV) format.
 */
public class RowsLoaderFacade extends AbstractLoaderFacade {

  @Override
  protected Format getFormat() {
    return Format.CSV;
  }

  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    RowsParsingContext parsingContext = new RowsParsingContext((RowsGraphConfig) config);
    // The constructor reference acts as the parser factory, and its partition argument selects
    // which half of the rows a parser reads.
    return new PgxLoader(new GraphLoadingContext<>(origin, listeners, parsingContext, RowsSeparatedParser::new));
  }

  @Override
  public Storer getStorer(TaskContext origin, GraphConfig config) {
    return new RecordingStorer(origin, config);
  }

  @Override
  public FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location) {
    return null;
  }

  /** The same plug-in for the combined (adjacency list) format. */
  public static class Combined extends RowsLoaderFacade {

    @Override
    protected Format getFormat() {
      return Format.ADJ_LIST;
    }
  }
}
